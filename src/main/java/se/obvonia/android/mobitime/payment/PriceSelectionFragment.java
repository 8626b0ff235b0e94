/*
 * Screen where the user picks how many tickets to buy at each price. A JourneyPriceCart is built
 * from the arguments on first creation, or restored from saved state afterwards. One row per price
 * is inflated into priceContainer by this class, reusing the adapter's static text helpers. Each
 * button click changes the cart and calls onPriceChanged, which refreshes the totals and every
 * row. Done hands the cart to the hosting activity. A loader fetches a per-region price text that,
 * together with the message argument, decides whether a help menu item appears.
 */
package se.obvonia.android.mobitime.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.ResourceLoader;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Activities.TicketWizardActivity;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.journey.JourneyPriceCart;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.customui.XViews.XAutoClickImageButton;
import se.obvonia.util.ByteArrayInput;

public class PriceSelectionFragment extends XFragment implements LoaderManager.LoaderCallbacks<Object>, PriceSelectionAdapter.IOnPriceChanged
{
	public static final String KEY_PRICES = "key_prices";
	public static final String KEY_SELECTED = "key_selected";
	public static final String KEY_MESSAGE = "key_message";
	public static final String KEY_MAX_TICKETS = "key_max_tickets";
	public static final String KEY_VIEW_TYPE     = "key_view_type";

	public static final String TAG = "PriceSelectionFragment.tag";
	public static final int RESOURCE_LOADER = 1;
	/**
	 * Resource name requested together with the region id when loading the help text.
	 */
	public static final String PRICE_INFORMATION_RESOURCE = "jdi.txt";
	
	/**
	 * Set on attach only when the host implements the interface, and cleared on detach. While it
	 * is null, Done does nothing.
	 */
	private IOnPriceSelectionDone callback;
	protected Button btnGotoBuyTicket;
	protected TextView tvTotalPrice;
	protected TextView tvTotalTickets;
	protected ViewGroup priceContainer;

	private JourneyPriceCart cart;
	private String priceInformation;
	private int maxTickets;
	protected TextView tvGotoBuyTicket;

	@Override
	protected void onHandleFragmentAttatch(Context context)
	{
		super.onHandleFragmentAttatch(context);

		try
		{
			callback = (IOnPriceSelectionDone) context;
		}
		catch (ClassCastException e)
		{
			// A host without the interface just leaves the callback null; the screen still works,
			// but Done is ignored.
			e.printStackTrace();
		}
	}

	/**
	 * The whole cart is saved, so the user's chosen quantities survive recreation instead of being
	 * rebuilt from the arguments.
	 */
	private static final String KEY_CART = "key_cart";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			JourneyPrice[] prices = (JourneyPrice[]) getArguments().getSerializable(KEY_PRICES);
			@SuppressWarnings("unchecked")
			List<RegionJourneyTicketCode> selected = (List<RegionJourneyTicketCode>) getArguments().getSerializable(KEY_SELECTED);

			// On first creation the price list and the preselected ticket codes both come from the
			// arguments; init applies the preselection to the new cart.
			cart = new JourneyPriceCart(prices);
			cart.init(selected);
		}
		else
		{
			cart = (JourneyPriceCart) savedInstanceState.getSerializable(KEY_CART);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CART, cart);
	}

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.price_calculate_layout, container, false);

		LogUtils.print_trace();

		rootView = view;

		TextView tvRegionHeadline = (TextView) view.findViewById(R.id.tvRegionHeadline);

		Bundle arguments = getArguments();

		tvTotalPrice = (TextView) view.findViewById(R.id.tvAmount);
		tvTotalTickets = (TextView) view.findViewById(R.id.tvQuantity);
		priceContainer = (ViewGroup) view.findViewById(R.id.priceContainer);

		View btnDone = view.findViewById(R.id.btnDone);

		// Defaults to 1 when the argument is absent.
		maxTickets = arguments.getInt(KEY_MAX_TICKETS, 1);
		setHasOptionsMenu(true);

		final int totalCount = cart.getTotalCount();
		boolean maxReached = cart.isMaxTicketsReached(maxTickets);
		// Total count as text, with the tr_16_710 suffix added when the cart reports the maximum
		// reached. For example, total 4 at the maximum shows "4 (…)".
		String ticketsAmoutHeadline = Integer.toString(totalCount);

		if (maxReached)
		{
			ticketsAmoutHeadline += " (" + getString(R.string.tr_16_710) +")";
		}

		tvTotalTickets.setText(ticketsAmoutHeadline);

		String fragmentTitle = arguments.getString("key_fragment_title");

		if (fragmentTitle == null)
		{
			fragmentTitle = getString(R.string.tr_16_715);
		}

		tvRegionHeadline.setText(fragmentTitle);

		tvTotalPrice.setText(PriceSelectionAdapter.getAmount(cart));

		// Builds the price rows once here, before any click.
		invalidateRowContainer();

		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(callback == null)
				{
					return;
				}

				// An empty cart is never handed on; instead the cart is reset and the display
				// refreshed.
				if(cart.getTotalCount() > 0)
				{
					callback.onPriceSelectionDone(cart);
				}
				else
				{
					onMinTicketsError();
				}
			}
		});


		boolean specialButtonVisible = arguments.getBoolean("key_special_button_visible", false);
		final View specialButtonLayout = view.findViewById(R.id.specialButtonLayout);

		// The special button and its help text come entirely from optional arguments; without the
		// flag the whole block is hidden.
		if(specialButtonVisible)
		{
			specialButtonLayout.setVisibility(View.VISIBLE);

			Button btnSpecial = (Button) view.findViewById(R.id.btnSpecial);
			TextView tvSpecialHelp = (TextView) view.findViewById(R.id.tvSpecialHelp);
			final String specialButtonLabel = arguments.getString("key_special_button_label");
			final String specialButtonHelpText = arguments.getString("key_special_button_help_text");

			btnSpecial.setText(specialButtonLabel);
			tvSpecialHelp.setText(specialButtonHelpText);

			btnSpecial.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the ticket wizard as a root screen, clears the activities above it,
					// and finishes this screen.
					Intent intent = new Intent(getActivityX(), TicketWizardActivity.class);
					intent.putExtra("key_region_id", getRegionID());
					intent.putExtra("key_region", getRegion());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("key_is_root", true);
					startActivityOverride(intent);
					finish();
				}
			});

		}
		else
		{
			specialButtonLayout.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Same reset as in the adapter, but refreshing this fragment's own rows and totals.
	 */
	public void onMinTicketsError()
	{
		cart.clear();
		cart.setQuantity(0, 1);
		onPriceChanged(PriceSelectionAdapter.getAmount(cart), cart.getTotalCount());
	}

	/**
	 * Called by this fragment's row buttons with the new totals. It rebuilds all rows so each
	 * button's enabled state matches the new total.
	 */
	@Override
	public void onPriceChanged(String amount, int totalCount)
	{
		tvTotalPrice.setText(amount);

		String amountOfTicketsText = Integer.toString(totalCount);

		if (cart.isMaxTicketsReached(maxTickets))
		{
			amountOfTicketsText += " (" + getString(R.string.tr_16_710) +")";
		}

		tvTotalTickets.setText(amountOfTicketsText);
		invalidateRowContainer();
	}

	/**
	 * Visits every price index in order, so row i always shows price i. Rows are only added or
	 * updated, never removed.
	 */
	private void invalidateRowContainer()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(CompatHelper.getContext(this));
		int priceCount = cart.getPriceCount();

		for (int i = 0; i < priceCount; i++)
		{
			addOrUpdatePriceRow(layoutInflater, priceContainer, cart, i);
		}
	}

	private void addOrUpdatePriceRow(LayoutInflater layoutInflater, ViewGroup container, JourneyPriceCart priceCart, final int position)
	{
		JourneyPrice journeyPrice = priceCart.prices[position];
		// With 2 rows already present, position 2 inflates and appends a new row, while position 1
		// reuses child 1.
		boolean create = container.getChildCount() <= position;
		final Context context = layoutInflater.getContext();

		View view;

		if (create)
		{
			view = layoutInflater.inflate(R.layout.row_price_accumulator, container, false);
			container.addView(view);
		}
		else
		{
			view = container.getChildAt(position);
		}

		final TextView tvNumber = (TextView) view.findViewById(R.id.tvNumber);
		final TextView tvDesc = (TextView) view.findViewById(R.id.tvDesc);
		final TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
		final XAutoClickImageButton btnIncrease = (XAutoClickImageButton) view.findViewById(R.id.btnIncrease);
		final XAutoClickImageButton btnDecrease = (XAutoClickImageButton) view.findViewById(R.id.btnDecrease);

		tvNumber.setText(PriceSelectionAdapter.getNumberText(context, false, priceCart.getQuantity(position)));
		tvDesc.setText(journeyPrice.toString());

		// The extra description line is hidden when the price has none, so a reused row does not
		// keep an earlier description.
		if (journeyPrice.description != null)
		{
			tvDescription.setVisibility(View.VISIBLE);
			tvDescription.setText(journeyPrice.description);
		}
		else
		{
			tvDescription.setVisibility(View.GONE);
		}

		// Listeners are replaced on every refresh, so only the latest closure per button is
		// active.
		btnIncrease.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cart.increase(position);
				tvNumber.setText(PriceSelectionAdapter.getNumberText(context, false, cart.getQuantity(position)));
				btnDecrease.setEnabled(true);
				// Cancels auto-clicks still pending on the opposite button before the totals are
				// refreshed.
				btnDecrease.cancelPendingAutoClicks();

				onPriceChanged(PriceSelectionAdapter.getAmount(cart), cart.getTotalCount());
			}
		});

		// Increase is enabled only when the cart allows this price under maxTickets; decrease only
		// when this price has a quantity above zero.
		btnIncrease.setEnabled(priceCart.canPriceBeSelected(position, maxTickets));
		btnDecrease.setEnabled(priceCart.getQuantity(position) > 0);
		btnDecrease.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cart.decrease(position);
				// v is the decrease button itself, disabled once this price reaches zero.
				v.setEnabled(cart.getQuantity(position) > 0);
				btnIncrease.cancelPendingAutoClicks();

				tvNumber.setText(PriceSelectionAdapter.getNumberText(context, false, cart.getQuantity(position)));
				onPriceChanged(PriceSelectionAdapter.getAmount(cart), cart.getTotalCount());
			}
		});


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.menu_help:
			{
				// Help text is the message argument, a blank line, then the loaded price text.
				// When there is no message, the price text is shown alone.
				StringBuilder sb = new StringBuilder();
				String message = getArguments().getString(KEY_MESSAGE);

				if (message != null)
				{
					sb.append(message);

					if (priceInformation != null)
					{
						sb.append("\n\n").append(priceInformation);
					}
				}
				else
				{
					sb.append(priceInformation);
				}

				showMessage(sb.toString(), false);
				return true;
			}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The help item appears only when there is a message or loaded price text. It is
		// re-evaluated after the loader finishes or resets.
		boolean hasRegionHelpText = getArguments().getString(KEY_MESSAGE) != null || priceInformation != null;

		if (hasRegionHelpText)
		{
			inflater.inflate(R.menu.information, menu);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Uses a fixed loader id, so a recreated fragment reconnects to the existing loader
		// instead of loading the text again.
		getLoaderManager().initLoader(RESOURCE_LOADER, null, this);
	}
	
	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args)
	{
		// The text is looked up by the region id and the resource name; the loaded bytes are
		// turned into a String by ByteArrayInput.getString.
		return new ResourceLoader(CompatHelper.getContext(this), new ResourceLoader.Resource(regionID, PRICE_INFORMATION_RESOURCE, new ResourceLoader.Resource.Factory()
		{
			@Override
			public Object create(byte[] data) throws Exception
			{
				return ByteArrayInput.getString(data);
			}
		}));
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data)
	{
		// A failed or empty load is ignored, leaving any earlier help text and the menu unchanged.
		if (data instanceof Exception || data == null)
		{
			return;
		}

		priceInformation = (String) data;
		requestInvalidateOptionMenu();
	}

	@Override
	public void onLoaderReset(Loader<Object> loader)
	{
		// On reset the help text is dropped and the menu rebuilt, so the help item disappears
		// unless a message argument exists.
		priceInformation = null;
		requestInvalidateOptionMenu();
	}

	public void onEventMainThread(OnLanguageChangeEvent event)
	{
		// Redraws the whole screen after a language change event.
		rootView.invalidate();
	}

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }

    public interface IOnPriceSelectionDone
	{
		void onPriceSelectionDone(JourneyPriceCart cart);

		void onShowMessage(final String str);
	}
}
