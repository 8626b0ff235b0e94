/*
 * Shows a titled single-choice list of ticket names taken from the fragment arguments and reports
 * the chosen row index to the hosting context through IOnTicketSelected. The host is cast to that
 * interface on attach and released on detach. The selected index starts from the arguments and is
 * kept across recreation in the saved state under KEY_INDEX. That index is handed to the list
 * adapter as its initially checked row. Cancel reports -1 instead of a row index.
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

public class Urban_ticket_category_fragment extends XFragment
{
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_INDEX = "index";
    public static final String KEY_TICKETS = "tickets";

    public static final String TAG = Urban_ticket_category_fragment.class.getSimpleName() + ".tag";
    /**
     * Host that receives the chosen index; it is null when the attached context does not implement
     * IOnTicketSelected, and again after onDetach.
     */
    private IOnTicketSelected callback;
    private int selectedIndex;
    protected View rootView;

    @Override
    protected void onHandleFragmentAttatch(Context context)
    {
        super.onHandleFragmentAttatch(context);
        try
        {
            // If the context is not an IOnTicketSelected, the cast throws, the trace is printed
            // and callback stays null, so row taps then only update selectedIndex.
            callback = (IOnTicketSelected) context;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // On first creation the starting choice comes from the arguments. After recreation the
        // value written by onSaveInstanceState is used, so a choice made before a rotation is
        // kept.
        if (savedInstanceState == null)
        {
            selectedIndex = b.getInt(KEY_INDEX);
        }
        else
            selectedIndex = savedInstanceState.getInt(KEY_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.urban_ticket_selection_layout, container, false);
        ListView listView = rootView.findViewById(android.R.id.list);
        this.rootView = rootView;
        TextView tv = rootView.findViewById(R.id.tvRegionHeadline);
        Bundle b = getArguments();
        String title = b.getString(KEY_TITLE);
        // Falls back to a translated default headline when no title argument was given.
        tv.setText(title != null ? title : getString(R.string.tr_16_604));
        String[] tickets = b.getStringArray(KEY_TICKETS);
        TextCheckboxData[] items;
        items = new TextCheckboxData[tickets.length];
        int idx = items.length - 1;
        // Builds one unchecked checkbox row per ticket name at the same index, so a row's position
        // equals its index in the tickets argument, and that is the index reported to the host.
        while (idx >= 0)
        {
            items[idx] = new TextCheckboxData(RowType.ROW_CHECKBOX, tickets[idx], false);
            idx--;
        }
        listView.setAdapter(new SingleChoiseAdapterOrdinary(CompatHelper.getContext(this), items, new SingleChoiseAdapterOrdinary.IRowSelected()
        {
            @Override
            public void onRowSelected(TextCheckboxData item, int idx)
            {
                selectedIndex = idx;
                if(callback != null)
                    callback.onTicketSelected(idx);
            }
        }, selectedIndex, R.layout.urban_ticket_single_selection_row));
        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // -1 tells the host that the user cancelled rather than picking a row.
                callback.onTicketSelected(-1);
            }
        });
        rootView.findViewById(R.id.specialButtonLayout).setVisibility(View.GONE);

       return rootView;
    }

    /**
     * Runs on a language change event; invalidating the root only asks the existing views to
     * redraw.
     */
    public void onEventMainThread(OnLanguageChangeEvent event)
    {
        rootView.invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INDEX, selectedIndex);
    }

    public void update(Bundle bundle)
    {
        // Only the field changes here; the list already shown is not rebuilt, but the new value is
        // saved and used when the view is next created.
        selectedIndex = bundle.getInt(KEY_INDEX);
    }

    public interface IOnTicketSelected
    {
        public void onTicketSelected(int idx);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }
}
