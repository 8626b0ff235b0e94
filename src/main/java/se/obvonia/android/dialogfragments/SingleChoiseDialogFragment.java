package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.customui.listAdapters.SingleChoiseAdapterOrdinary;
import se.obvonia.customui.listdata.TextCheckboxData;

/**
 * Displays a list of choices where only one is allowed to be selected. Selected item is the one with TextCheckboxData.mChecked = true. Calling the constructor
 * with a String label for bottom button and a TextCheckboxData array will result in a pre-set requestCode (REQUEST_ITEM_PRESS) and a caller must implement
 * either IOnResult in the calling activity or in the case of a fragment call setTargetFragment(Fragment, int) and override onActivityResult(int, int,
 * Intent) data parameter is passed back with result key KEY_RESULT which is a TextCheckboxData object or KEY_RESULT_POSITION which is the position of
 * chosen result in the passed in TextCheckboxData array.
 * <p/>
 * The resultCode passed back to calling Activity/Fragment onActivityResult is Activity.RESULT_CANCELED if the selected item is checked and
 * Activity.RESULT_OK otherwise.
 */
public class SingleChoiseDialogFragment extends DialogFragment implements SingleChoiseAdapterOrdinary.IRowSelected {

    private static final String KEY_LABEL = "key_label";
    private static final String KEY_DATA = "key_data";
    private static final String KEY_TITLE = "key_title";

    public static final String KEY_RESULT = "key_result";
    public static final String KEY_RESULT_POSITION = "key_result_position";
    public static final int REQUEST_ITEM_PRESS = 0xFF00FF;
    private static final String KEY_REQUEST_CODE = "key_request_code";

    // needed empty constructor
    public SingleChoiseDialogFragment() {
    }

    private IOnResult resultCallback;
    private int requestCode;

    @Override
    public void show(FragmentManager fm, String tag) {
        // Showing after the manager has saved its state would throw, so the dialog is silently not
        // shown instead.
        if (fm.isStateSaved()) {
            return;
        }
        super.show(fm, tag);
    }

    public interface IOnResult {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Everything goes into the arguments Bundle because the system recreates the fragment through
     * the empty constructor and only the arguments survive.
     */
    public SingleChoiseDialogFragment(String title, String label, TextCheckboxData[] items, int requestCode) {
        Bundle args = new Bundle();

        args.putString(KEY_LABEL, label);
        args.putSerializable(KEY_DATA, items);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_REQUEST_CODE, requestCode);

        setArguments(args);
    }

    public SingleChoiseDialogFragment(String label, TextCheckboxData[] items) {
        this(null, label, items, REQUEST_ITEM_PRESS);
    }

    public SingleChoiseDialogFragment(String label, TextCheckboxData[] items, int requestCode) {
        this(null, label, items, requestCode);
    }

    public SingleChoiseDialogFragment(String title, String label, TextCheckboxData[] items) {
        this(title, label, items, REQUEST_ITEM_PRESS);
    }

    /**
     * Attach variable to an activity that implements the IOnResult interface for callback when user makes a selection.
     *
     * @param activity must implement IOnResult
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity callback takes priority; onRowSelected falls back to the target fragment
            // only when this cast failed.
            resultCallback = (IOnResult) activity;
        } catch (ClassCastException e) {
            LogUtils.d("Debug", "Activity does not implement IOnResult interface, Are you calling this from within a fragment with setTargetFragment?");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.alert_rlist, container);

        ListView lv = (ListView) mView.findViewById(android.R.id.list);

        Bundle args = getArguments();

        String label = args.getString(KEY_LABEL);

        // The array is read as Object[] and copied into a new TextCheckboxData[], so the result
        // does not depend on the runtime array type the Bundle hands back. An element of another
        // type would throw ArrayStoreException.
        Object[] objectArray = (Object[]) args.getSerializable(KEY_DATA);

        TextCheckboxData[] items = null;

        if (objectArray != null) {
            items = Arrays.copyOf(objectArray, objectArray.length, TextCheckboxData[].class);
        }

        String title = args.getString(KEY_TITLE);

        // Read back on every view creation, so the stored code is available after recreation. A
        // missing key gives 0.
        requestCode = args.getInt(KEY_REQUEST_CODE);

        if (title != null) {
            TextView tv = (TextView) mView.findViewById(R.id.title);
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
        }

        // The first checked item is preselected. When nothing is checked, or the array is null,
        // row 0 is preselected.
        int selectedPosition = 0;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].mChecked) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        lv.setAdapter(new SingleChoiseAdapterOrdinary(getActivity(), items, this, selectedPosition));

        Button btnOk = (Button) mView.findViewById(R.id.btnPositive);

        // Without a label the button is hidden. The dialog then closes only by tapping a row or
        // cancelling, and neither of those sends a result from here.
        if (label != null) {
            btnOk.setText(label);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            btnOk.setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Called from within the SingleChoiseAdapterOrdinary row click when user makes a selection of an item in the list.
     *
     * @param data     is the TextCheckboxData of the selected item
     * @param position is the position of the selected row
     */
    @Override
    public void onRowSelected(TextCheckboxData data, int position) {
        Intent intent = new Intent();

        intent.putExtra(KEY_RESULT, data);
        intent.putExtra(KEY_RESULT_POSITION, position);

        int resultCode = Activity.RESULT_OK;

        // Tapping the row that was already checked counts as no change and reports
        // RESULT_CANCELED. The Intent still carries the item and its position.
        if (data.mChecked) {
            resultCode = Activity.RESULT_CANCELED;
        }

        // Only one receiver is notified. The activity gets the stored requestCode, while a target
        // fragment gets getTargetRequestCode(). With neither, the result is dropped but the dialog
        // is still dismissed.
        if (resultCallback != null) {
            resultCallback.onResult(requestCode, resultCode, intent);
        } else {
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                fragment.onActivityResult(getTargetRequestCode(), resultCode, intent);
            }
        }

        dismiss();
    }
}
