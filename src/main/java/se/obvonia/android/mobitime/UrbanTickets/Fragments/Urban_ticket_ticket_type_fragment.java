/*
 * Lists area names from the arguments as a single-choice list under a fixed translated headline,
 * and reports the chosen index to the host through IOnAreaSelected. The host is cast to that
 * interface on attach and released on detach. The selected index comes from the arguments on first
 * view creation and from the saved state afterwards. It is kept under KEY_INDEX and passed to the
 * adapter as the checked row. Cancel reports -1.
 */
package se.obvonia.android.mobitime.UrbanTickets.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import se.obvonia.android.events.OnLanguageChangeEvent;
import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.customui.listAdapters.SingleChoiseAdapterOrdinary;
import se.obvonia.customui.listdata.TextCheckboxData;
import se.obvonia.customui.listrows.RowType;

public class Urban_ticket_ticket_type_fragment extends XFragment
{
	public static final String KEY_AREAS = "areas";
	public static final String KEY_INDEX = "index";
	public static final String TAG = Urban_ticket_ticket_type_fragment.class.getSimpleName() + ".tag";
	/**
	 * Host that receives the chosen area index; it is null when the context does not implement
	 * IOnAreaSelected, and after onDetach.
	 */
	private IOnAreaSelected callback;
	private int selectedIndex;
	protected View rootView;

	@Override
	protected void onHandleFragmentAttatch(Context context)
	{
		super.onHandleFragmentAttatch(context);
		try
		{
			callback = (IOnAreaSelected) context;
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
		ListView listView = rootView.findViewById(android.R.id.list);
		TextView tv = rootView.findViewById(R.id.tvRegionHeadline);
		this.rootView = rootView;
		tv.setText(getString(R.string.tr_16_605));
		Bundle b = getArguments();
		String[] areas = b.getStringArray(KEY_AREAS);
		// The saved-state bundle passed to onCreateView is the one written by onSaveInstanceState,
		// so a choice made before recreation wins over the argument's starting index.
		if (savedInstanceState == null)
		{
			selectedIndex = b.getInt(KEY_INDEX);
		}
		else
			selectedIndex = savedInstanceState.getInt(KEY_INDEX);
		TextCheckboxData[] items;
		items = new TextCheckboxData[areas.length];
		int idx = items.length - 1;
		// Builds one unchecked checkbox row per area name at the same index, so the reported index
		// matches the position in the areas argument.
		while (idx >= 0)
		{
			items[idx] = new TextCheckboxData(RowType.ROW_CHECKBOX, areas[idx], false);
			idx--;
		}
		listView.setAdapter(new SingleChoiseAdapterOrdinary(CompatHelper.getContext(this), items, new SingleChoiseAdapterOrdinary.IRowSelected()
		{
			@Override
			public void onRowSelected(TextCheckboxData item, int idx)
			{
				// The field is updated before notifying the host so that onSaveInstanceState
				// stores the latest choice even without a callback.
				selectedIndex = idx;
				if (callback != null)
					callback.onAreaSelected(idx);
			}
		}, selectedIndex, R.layout.urban_ticket_single_selection_row));
		rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// -1 tells the host that the user cancelled rather than choosing an area.
				callback.onAreaSelected(-1);
			}
		});
		rootView.findViewById(R.id.specialButtonLayout).setVisibility(View.GONE);
		return rootView;
	}

	public void onEventMainThread(OnLanguageChangeEvent event)
	{
		rootView.invalidate();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Persists the current choice so that onCreateView can restore it after recreation.
		outState.putInt(KEY_INDEX, selectedIndex);
	}

	public interface IOnAreaSelected
	{
		public void onAreaSelected(int idx);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		callback = null;
	}
}
