/*
 * Shows a list of items that allows several choices, built from the fragment's arguments, and
 * reports the result to the host. The arguments carry the items, a request code and a row style;
 * initView feeds them into a MultiSelectionListAdapter in a vertical RecyclerView. Done sends the
 * adapter's selections and Cancel sends null, both with the request code, through
 * IOnMultiSelectionDoneListener.
 */
package se.obvonia.android.mobitime.TicketWizards.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.TicketWizards.Adapters.MultiSelectionListAdapter;
import se.obvonia.android.mobitime.TicketWizards.Models.SelectionDataItem;
import se.obvonia.android.mobitime.baseFragments.XFragment;

public class MultiSelectionFragment extends XFragment implements MultiSelectionListAdapter.IOnItemSelectedListener {

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    /**
     * Null when the host does not implement the interface, and then Done and Cancel do nothing.
     */
    private IOnMultiSelectionDoneListener listener;
    /**
     * Argument keys: KEY_SELECTIONS holds a SelectionDataItem array, KEY_REQUEST_ID holds the code
     * echoed back to the host, and KEY_VIEWTYPE holds one of the VIEWTYPE constants.
     */
    public static final String KEY_SELECTIONS = "key_selections";
    public static final String KEY_REQUEST_ID = "key_requestCode";
    public static final String KEY_VIEWTYPE = "key_viewtype";

    public static final int VIEWTYPE_STANDARD = 0;
    public static final int VIEWTYPE_WIZARD_CARD = 1;

    public MultiSelectionFragment() {
        // Required empty public constructor
    }


    public interface IOnMultiSelectionDoneListener {
        /**
         * selectedItems is null when the user cancelled.
         */
        void onSelectionsDone(int requestCode, List<Integer> selectedItems);
    }


    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            listener = (IOnMultiSelectionDoneListener)context;
        }catch (ClassCastException err){
            //only accept listener from host class.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.multi_selection_view, container, false);
        ButterKnife.bind(this, rootView);
        // The layout manager is set before initView attaches the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        // Arguments must be set before the view is created, because they are read without a null
        // check.
        Bundle bundle = getArguments();
        int viewType = bundle.getInt(KEY_VIEWTYPE, VIEWTYPE_STANDARD);

        SelectionDataItem items[] = (SelectionDataItem[])bundle.getSerializable(KEY_SELECTIONS);

        int rowLayoutId = R.layout.multi_selection_row;

        // Unknown view types keep the standard row layout.
        switch (viewType) {
            case VIEWTYPE_STANDARD:
                rowLayoutId = R.layout.multi_selection_row;
                break;
            case VIEWTYPE_WIZARD_CARD:
                rowLayoutId = R.layout.multi_selection_row_wizard_card;
                break;
        }

        MultiSelectionListAdapter adapter = new MultiSelectionListAdapter(items, rowLayoutId, this);
        recyclerView.setAdapter(adapter);
    }


    @OnClick(R.id.btnDone)
    protected void onDoneClick() {
        MultiSelectionListAdapter adapter = (MultiSelectionListAdapter) recyclerView.getAdapter();
        if (listener != null) {
            // A missing request code reads as -1.
            int requestCode = getArguments().getInt(KEY_REQUEST_ID, -1);
            listener.onSelectionsDone(requestCode, adapter.getSelections());
        }
    }

    @OnClick(R.id.btnCancel)
    protected void onCancelClick() {
        if (listener != null) {
            int requestCode = getArguments().getInt(KEY_REQUEST_ID, -1);
            // A null list marks cancellation in the same callback that Done uses.
            listener.onSelectionsDone(requestCode, null);
        }
    }

    @Override
    public void onItemSelected(SelectionDataItem item) {

    }
}
