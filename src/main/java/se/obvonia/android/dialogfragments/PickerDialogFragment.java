/*
 * Lets the user pick one string from a list on a NumberPicker wheel and reports the chosen index
 * together with the caller's request code. The constructor stores the items, title, starting index
 * and request code in the arguments, and can also take a callback directly. onAttach otherwise
 * looks for a callback in the activity, the target fragment or the parent fragment. onCreateView
 * rebuilds the list, sets up the picker and wires OK to send the picker's current value to the
 * callback; cancel only closes.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;

public class PickerDialogFragment extends DialogFragment implements NumberPicker.OnValueChangeListener {
	private static final String KEY_DATA = "key_data";
	private static final String KEY_TITLE = "key_title";
	private static final String KEY_SELECTED_INDEX = "key_selected_index";
	private static final String KEY_REQUEST_CODE = "key_request_code";
	/**
	 * Set by the constructor or in onAttach. A callback given to the constructor is not in the
	 * arguments, so it does not survive recreation through the no-arg constructor.
	 */
	private IOnSpinnerItemSelected callback;
	private int requestCode;
	public interface IOnSpinnerItemSelected {
		void onItemSelected(int requestCode, int position);
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// An activity that implements the interface replaces any constructor callback.
			// Otherwise the target fragment is used if it implements it, or the parent fragment
			// when there is no target. If neither implements it, a constructor-supplied callback
			// is kept.
			callback = (IOnSpinnerItemSelected)activity;
		}
		catch(ClassCastException cex)
		{
			Fragment host = getTargetFragment() != null ? getTargetFragment() : getParentFragment();
			if(host instanceof IOnSpinnerItemSelected) {
				callback = (IOnSpinnerItemSelected)host;
			} else if(callback == null) {
				LogUtils.d("Debug","Activity does not implement IOnSpinnerItemSelected interface, Are you calling this from within a fragment with setTargetFragment?");
			}
		}
	}
	
	public PickerDialogFragment()
	{
		
	}
	
	@Override
    public void show(FragmentManager manager, String tag) {
		if (manager.isStateSaved()) {
		    return;
		}
		super.show(manager, tag);
    }
	
	public PickerDialogFragment(String title, String[] listItems, int selectedIndex, int reqCode, IOnSpinnerItemSelected cb)
	{
		Bundle args = new Bundle();
		args.putSerializable(KEY_DATA, listItems);
		args.putString(KEY_TITLE, title);
		args.putInt(KEY_SELECTED_INDEX, selectedIndex);
		args.putInt(KEY_REQUEST_CODE, reqCode);
		setArguments(args);
		callback = cb;
	}
	/**
	 * Left empty; the value is read from the picker when OK is pressed.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	}
	
	
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    return new Dialog(getActivity(),R.style.Dialog_Theme);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.spinner_picker_dialog, container);
        Bundle args = getArguments();
        
        Object[] data = (Object[])args.getSerializable(KEY_DATA);
        String[] listItems = null;
        if(data != null) {
        	// Copied into a new String[]; an element that is not a String would throw
        	// ArrayStoreException here.
        	listItems = Arrays.copyOf(data, data.length, String[].class);
        }
        String title = args.getString(KEY_TITLE);
        requestCode = args.getInt(KEY_REQUEST_CODE);
        
        // With no items there is nothing to pick, so the dialog dismisses itself and returns no
        // view.
        if(listItems == null || listItems.length == 0) {
        	this.dismiss();
        	return null;
        }
        
        if(title != null)
        {
        	TextView titleTv = (TextView)rootView.findViewById(butterknife.R.id.title);
        	titleTv.setVisibility(View.VISIBLE);
        	titleTv.setText(title);
        }
        // Defaults to 0 when the argument is absent.
        int selectedIndex = args.getInt(KEY_SELECTED_INDEX, 0);
        Button okButton = (Button)rootView.findViewById(R.id.btnPositive);
        Button cancelButton = rootView.findViewById(R.id.btnNegative);
        cancelButton.setVisibility(View.VISIBLE);
        final NumberPicker picker = (NumberPicker)rootView.findViewById(R.id.numberPicker);
        // Picker values are the indexes 0 to length minus 1, shown as the item strings; three
        // items give the values 0, 1 and 2.
        picker.setDisplayedValues(listItems);
        picker.setMinValue(0);
        picker.setMaxValue(listItems.length -1);
        picker.setValue(selectedIndex);
        // Scrolling stops at the first and last item instead of wrapping around.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(this);
        // Blocks focus on the picker's inner children, so the user scrolls the wheel rather than
        // typing a value.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        okButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			LogUtils.d(String.valueOf(picker.getValue()));
    			if(callback != null) {
    				// Sends the index, not the string, with the request code from the arguments;
    				// with no callback, the choice is only logged.
    				callback.onItemSelected(requestCode, picker.getValue());
    			}
    			getDialog().dismiss();
    		}
    	});
        cancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			getDialog().dismiss();
    		}
    	});
        
        return rootView;

    }
}
