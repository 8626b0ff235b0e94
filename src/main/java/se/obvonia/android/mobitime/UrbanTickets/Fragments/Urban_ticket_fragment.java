/*
 * Shows the SMS ticket purchase screen for the current region, with one field for the area, one
 * for the ticket, and buttons for buying, event tickets and relation tickets. Choices come from a
 * tree of SMSTicketType nodes passed in the arguments. The root's children are areas, and each
 * area's children are tickets; selectedAreaIndex and selectedTicketIndex point into this tree. The
 * host, through IOnAction, opens the pickers and performs the purchase, then feeds choices back
 * through setSelectedAreaIndex, setSelectedTicketIndex or update, which refresh the fields through
 * updateUI. Values such as currency are looked up at the ticket, then the area, then the root.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.BrandHelper;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.UrbanTickets.Models.SMSTicketType;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class Urban_ticket_fragment extends XFragment
{
	public static final String TAG = Urban_ticket_fragment.class.getSimpleName() + ".tag";
	public static final String KEY_TICKETTYPE = "tickettype";
	public static final String KEY_HAS_EVENTS = "key_has_events";
	public static final String KEY_AREAS = "areas";
	public static final String KEY_INDEX_AREA = "index_area";
	public static final String KEY_INDEX_TICKET = "index_ticket";
	public static final String KEY_TICKETS = "ticket";
	/**
	 * Root of the ticket tree. It is read from the arguments in every onCreate and is not put in
	 * the saved state, because fragment arguments are kept across recreation.
	 */
	private SMSTicketType regiontype;
	private String[] areas;
	private View rootView;
	private String[] tickets;
	private int selectedAreaIndex;
	private int selectedTicketIndex;

	@BindView(R.id.btnEvent)
	protected Button btnEvent;
	@BindView(R.id.urbanBuyButton)
	protected Button buyButton;
	@BindView(R.id.urbanTicketSelectionTextView)
	protected EditText ticketSelection;
	@BindView(R.id.urbanTypeSelectionTextView)
	protected EditText typeSelection;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		regiontype = (SMSTicketType) b.getSerializable(KEY_TICKETTYPE);

		// On a fresh start, the name lists are derived from the tree and the starting indices come
		// from the arguments. After recreation, the saved lists and indices are used instead.
		if (savedInstanceState == null)
		{
			areas = getAreas();
			selectedAreaIndex = b.getInt(KEY_INDEX_AREA);
			selectedTicketIndex = b.getInt(KEY_INDEX_TICKET);
			tickets = getTickets();
		}
		else
		{
			areas = savedInstanceState.getStringArray(KEY_AREAS);
			selectedAreaIndex = savedInstanceState.getInt(KEY_INDEX_AREA);
			selectedTicketIndex = savedInstanceState.getInt(KEY_INDEX_TICKET);
			tickets = savedInstanceState.getStringArray(KEY_TICKETS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.buy_urban_ticket_alternative, container, false);
		// Fills the @BindView fields and wires btnEvent to onEventBtnClick; this must happen
		// before checkForEvents or updateUI touches those fields.
		ButterKnife.bind(this, v);
		rootView = v;

		// The host activity must be an ActivityX. Its current region supplies the headline, the
		// feature bits tested below and the id used for the event check.
		Region region = ((ActivityX) getActivity()).getRegion();
		TextView tvLocation = v.findViewById(R.id.tvRegionHeadline);
		tvLocation.setText(region.name);

		View btnRelation = v.findViewById(R.id.btnRelation);
		btnRelation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onActionCallback != null)
					onActionCallback.onChangeToRelation();
			}
		});

		// Hide the relation option when the region lacks that feature flag
		if ((region.features & 0x2000) == 0)
		{
			((TextView) v.findViewById(R.id.textView1)).setVisibility(View.GONE);
			btnRelation.setVisibility(View.GONE);
		}

		// When the arguments already say events exist, the button is shown without asking;
		// otherwise the region is checked for pending events.
		if (!getArguments().getBoolean(KEY_HAS_EVENTS, false))
		{
			checkForEvents(region);
		}
		else
		{
			btnEvent.setVisibility(View.VISIBLE);
		}

		return v;
	}

	public void onEventMainThread(OnLanguageChangeEvent event)
	{
		rootView.invalidate();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// updateUI runs on every resume so the fields match indices that may have changed while
		// the fragment was paused or detached. It also re-derives areas and tickets from
		// regiontype.
		updateUI();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@OnClick(R.id.btnEvent)
	protected void onEventBtnClick()
	{
		if (onActionCallback != null)
			onActionCallback.onBuyEventTicket();
	}

	public void checkForEvents(final Region region)
	{
		// The event button is visible only while ActivityX reports pending events for this region
		// id.
		if (ActivityX.regionHasPendingEvents(region.regionId))
			btnEvent.setVisibility(View.VISIBLE);
		else
			btnEvent.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_AREAS, areas);
		outState.putStringArray(KEY_TICKETS, tickets);
		outState.putInt(KEY_INDEX_AREA, selectedAreaIndex);
		outState.putInt(KEY_INDEX_TICKET, selectedTicketIndex);
	}

	public void update(Bundle bundle)
	{
		// updateUI below rebuilds both name lists from regiontype, so the two indices are what
		// decide the text shown.
		areas = bundle.getStringArray(KEY_AREAS);
		selectedAreaIndex = bundle.getInt(KEY_INDEX_AREA);
		selectedTicketIndex = bundle.getInt(KEY_INDEX_TICKET);
		tickets = bundle.getStringArray(KEY_TICKETS);
		updateUI();
	}

	private IOnAction onActionCallback;

	@Override
	protected void onHandleFragmentAttatch(Context context)
	{
		super.onHandleFragmentAttatch(context);
		try
		{
			// A host without IOnAction leaves onActionCallback null, and every use of it checks
			// for null first.
			onActionCallback = (IOnAction) context;
		}
		catch (ClassCastException e)
		{
		}
	}

	private String[] getTickets()
	{
		String[] tickets = null;
		// -1 means no area is chosen. The method then returns null, and updateUI leaves the ticket
		// text unchanged and removes that field's background.
		if (selectedAreaIndex != -1)
		{
			SMSTicketType childRegionType = regiontype.childs[selectedAreaIndex];
			tickets = new String[childRegionType.childs.length];
			int i = 0;
			try
			{
				// The loop has no bound of its own. It stops when i passes the end of the child
				// array and the ArrayIndexOutOfBoundsException is swallowed, so an area with 3
				// tickets fills indices 0 to 2 and then returns.
				while (true)
				{
					tickets[i] = childRegionType.childs[i].getValue(5);
					i++;
				}
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
			}
		}
		return tickets;
	}

	private String[] getAreas()
	{
		String[] areas = new String[regiontype.childs.length];
		int i = 0;
		try
		{
			while (true)
			{
				// Uses the same exception-ended loop as getTickets, taking value type 5 of each
				// area child as its name.
				areas[i] = regiontype.childs[i].getValue(5);
				i++;
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
		}
		return areas;
	}

	private void updateUI()
	{
		areas = getAreas();
		tickets = getTickets();
		// Currency is optional: getValue yields null when no level of the tree has value type 4,
		// and the ticket text then has no prefix.
		String currency = null;
		try
		{
			currency = getValue(4);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (areas != null && areas.length > 0)
		{
			String areaValue = areas[selectedAreaIndex];
			typeSelection.setText(areaValue);
		}
		if (tickets != null && tickets.length > 0)
		{
			StringBuilder sb = new StringBuilder();
			// With currency "C" and ticket name "T", the field shows "C - T".
			if (currency != null)
			{
				sb.append(currency).append(" - ");
			}
			sb.append(tickets[selectedTicketIndex]);
			ticketSelection.setText(sb.toString());
		}
		// With zero or one area there is nothing to choose between, so the field loses its
		// background and gets no listener. Otherwise a tap asks the host to show the area picker
		// with a freshly built name list and the current index.
		if (areas == null || areas.length <= 1)
		{
			BrandHelper.setBackground(typeSelection,  null);
		}
		else
		{
			typeSelection.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionCallback != null)
						onActionCallback.onSelectTicketType(getAreas(), selectedAreaIndex);
				}
			});
		}
		// Same rule for tickets: a picker is offered only when the chosen area has at least two
		// tickets.
		if (tickets == null || tickets.length <= 1)
		{
			BrandHelper.setBackground(ticketSelection, null);
		}
		else
		{
			ticketSelection.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionCallback != null)
						onActionCallback.onSelectCategory(getTickets(), selectedTicketIndex);
				}
			});
		}
		// Values are read when the button is tapped, so they reflect the indices at that moment.
		// URL, SMS number and currency use the ticket-area-root fallback, while the area and
		// ticket codes are taken directly from value type 5 of the chosen nodes.
		buyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onActionCallback != null)
				{
					String url = getValue(0);
					String smsNumber = getValue(3);
					String ticketcurrency = getValue(4);
					SMSTicketType areaRegionType = regiontype.childs[selectedAreaIndex];
					SMSTicketType ticketRegionType = areaRegionType.childs[selectedTicketIndex];
					String areaCode = areaRegionType.getValue(5);
					String ticketCode = ticketRegionType.getValue(5);
					onActionCallback.onBuyTicket(url, smsNumber, ticketcurrency, areaCode, ticketCode);
				}
			}
		});
	}

	public void setSelectedAreaIndex(int areaIndex)
	{
		// Choosing a different area resets the ticket to 0, because the ticket list belongs to the
		// area. Passing the current index changes nothing and writes nothing. When the fragment is
		// not added, updateUI is skipped and onResume refreshes the fields later.
		if (selectedAreaIndex != areaIndex)
		{
			selectedAreaIndex = areaIndex;
			selectedTicketIndex = 0;
			updateRegionTicketCode();
			if (isAdded())
				updateUI();
		}
	}

	public void setSelectedTicketIndex(int ticketIndex)
	{
		if (selectedTicketIndex != ticketIndex)
		{
			// Unlike the area setter, this keeps the area and only moves within its ticket list.
			selectedTicketIndex = ticketIndex;
			updateRegionTicketCode();
			if (isAdded())
				updateUI();
		}
	}

	private void updateRegionTicketCode()
	{
		// The region preference is changed on the calling thread. The database write runs in the
		// runnable handed to startThreadAndWithRunnable, so the caller does not wait for it.
		final Region region = getRegion();

		region.preferences.ticketCode = Urban_ticket_fragment.getValue(regiontype, selectedAreaIndex, selectedTicketIndex, 3);
		startThreadAndWithRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				MobiTimeDBOpenHelper.getInstance().Update(region.preferences);
			}
		}, false);
	}

	/**
	 * Looks up a value at the ticket level first, then the area, then the root. For example, if
	 * the ticket lacks value 4 and the area has it, the area's value is returned. A ticket index
	 * of -1 skips the ticket level. Any exception, such as an area index out of range, makes the
	 * result null.
	 */
	public static String getValue(SMSTicketType regionType, int selectedAreaIndex, int selectedTicketIndex,
																int valueType)
	{
		String value = null;
		try
		{
			SMSTicketType areaRegionType = regionType.childs[selectedAreaIndex];
			if (selectedTicketIndex != -1)
			{
				value = areaRegionType.childs[selectedTicketIndex].getValue(valueType);
			}
			if (value == null)
			{
				value = areaRegionType.getValue(valueType);
				if (value == null)
				{
					value = regionType.getValue(valueType);
				}
			}
		}
		catch (Exception ex)
		{
			value = null;
		}
		return value;
	}

	protected String getValue(int valueType)
	{
		// Same lookup using this fragment's current tree and indices.
		return getValue(regiontype, selectedAreaIndex, selectedTicketIndex, valueType);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the callback keeps the fragment from calling a host that has been detached.
		onActionCallback = null;
	}

	/**
	 * Host actions: the two select methods receive the names to list and the current index, and
	 * onBuyTicket receives the values gathered by the buy button.
	 */
	public interface IOnAction
	{
		public void onSelectCategory(String[] tickets, int index);

		public void onSelectTicketType(String[] areas, int index);

		public void onBuyTicket(String url, String smsNumber, String currency, String type, String ticket);

		public void onBuyEventTicket();

		public void onChangeToRelation();
	}
}
