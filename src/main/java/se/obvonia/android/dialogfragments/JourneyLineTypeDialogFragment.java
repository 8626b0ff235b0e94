/*
 * Shows journey line types in a themed dialog where the user switches each type on or off, then
 * hands the choice back to the host. The constructor packs the items, region and preferences into
 * the arguments bundle. onCreateView reads them back and builds the adapter, which reports item
 * clicks to onClick. Both confirm buttons write a flag to the prefs and call onDone. onDone builds
 * an Intent with a summary text, a subset flag and the selection value, and delivers it to the
 * callback found in onAttach or, failing that, to the target fragment's onActivityResult.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;
import se.obvonia.customui.listAdapters.TransportSelectionAdapterOrdinary;

public class JourneyLineTypeDialogFragment extends DialogFragment implements TransportSelectionAdapterOrdinary.onItemClicked {
	private static final String KEY_LIST = "key_list";
	public static final String KEY_REGION = "key_region";
	public static final String KEY_PREF = "key_pref";
	/**
	 * Result extras written by onDone: the summary text from getText, whether fewer than all items
	 * are enabled, and the adapter's selected-lines value.
	 */
	public static final String KEY_RESULT_1 = "key_result_1";//<String>
	public static final String KEY_RESULT_2 = "key_result_2";//<boolean>
	public static final String KEY_RESULT_3 = "key_result_3";//<long>
	public static final int REQUEST_JOURNEY_LINE_TYPE = 0xFFFC;
	/**
	 * Assigned by the constructor but rebuilt from the arguments in onCreateView, so it is also
	 * filled when the fragment is recreated through the no-arg constructor.
	 */
	private JourneyLineType[] listItems;
	private TransportSelectionAdapterOrdinary adapter;
	private int region;
	private RegionPreferences preferences;
	private IOnJourneyLineTypeResult resultCallback;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity is tried first, then the target fragment. A null target fragment
			// casts without error and leaves resultCallback null, which sends onDone to its own
			// getTargetFragment fallback.
			resultCallback = (IOnJourneyLineTypeResult)activity;
		}
		catch(ClassCastException cex)
		{
			try
			{
				resultCallback =(IOnJourneyLineTypeResult) getTargetFragment();
			}
			catch(ClassCastException cex2)
			{
				LogUtils.d("Debug","Activity or TargetFragment needs to implement IOnJourneyLineTypeResult interface");
			}
		}
	}
	/**
	 * Used when the framework recreates the fragment; all state then comes from the arguments
	 * bundle alone.
	 */
	public JourneyLineTypeDialogFragment()
	{
		
	}
	
	@Override
    public void show(FragmentManager manager, String tag) {
		// Once the manager has saved its state, committing the show would throw, so the dialog is
		// silently not shown instead.
		if (manager.isStateSaved()) {
		    return;
		}
		super.show(manager, tag);
    }
	
	public JourneyLineTypeDialogFragment(JourneyLineType[] listItems, int region, RegionPreferences pref)
	{
		this.listItems = listItems;
		Bundle args = new Bundle();
		args.putSerializable(KEY_PREF, pref);
		args.putInt(KEY_REGION, region);
		args.putParcelableArray(KEY_LIST, this.listItems);
		setArguments(args);
	}
	
	@Override
	public void onClick(JourneyLineType data, int position, boolean isEnabled) {
		// Refuses to switch off the last enabled type. When the click would disable an item and at
		// most one item is currently enabled, a warning is shown and the item keeps its state, so
		// at least one type always stays selected.
		if(!isEnabled && adapter.getEnabledCount() <=1) {
			// isAdded guards getString and getActivity, which need the fragment to be attached.
			if(isAdded()) {
				SimpleMessageDialogFragment smd = new SimpleMessageDialogFragment(getString(R.string.tr_16_318));
				smd.show(getActivity().getSupportFragmentManager(), "simplewarning");
			}
			return;
		}
		// Writes the new state into the item object the adapter also holds, then redraws the list
		// so the change shows.
		data.enabled = isEnabled;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the summary label. When all items are enabled it returns des, or the plain label if
	 * des is null. Otherwise it returns the label plus a count: counter 3 and total 5 give the
	 * label followed by " ( 3/5 )".
	 */
	public static String getText(Context context, int counter, int total, String des)
	{
		if(counter == total)
		{
			if(des != null)
				return des;
			return context.getString(R.string.tr_16_315);
		}
		return context.getString(R.string.tr_16_315) + " ( " + Integer.toString(counter) +"/" + Integer.toString(total) + " )";
		
	}
	
	
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    return new Dialog(getActivity(),R.style.Dialog_Theme);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alert_rlist, container);
        ListView lv = (ListView)rootView.findViewById(android.R.id.list);
        final Context context = rootView.getContext();
        
        Bundle args = getArguments();
        // All state is read back from the arguments rather than from the constructor fields, since
        // only the bundle survives recreation.
        region = args.getInt(KEY_REGION);
        preferences = (RegionPreferences)args.getSerializable(KEY_PREF);
        Parcelable[] parcel_list = args.getParcelableArray(KEY_LIST);
        listItems = new JourneyLineType[parcel_list.length];
        
        // Copies the parcelables into a typed array one by one; any entry that is not a
        // JourneyLineType stays null.
        for(int i =0; i < parcel_list.length; i++) {
        	Parcelable item = parcel_list[i];
        	if(item instanceof JourneyLineType)
        		listItems[i] = (JourneyLineType)item;
        }
        adapter = new TransportSelectionAdapterOrdinary(context, listItems, this);
        lv.setAdapter(adapter);
        Button okButton = (Button)rootView.findViewById(R.id.btnPositive);
        Button remember = (Button)rootView.findViewById(R.id.btnNegative);
        Button cancel = (Button)rootView.findViewById(R.id.btnNeutral);
        
        
        okButton.setText(getString(R.string.tr_0_0));
        okButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// OK stores false under the save flag and the remember button stores true; both
    			// then return the same result through onDone.
    			ActivityX.saveToPrefs("key_save_transportchoises", false);
    			onDone(context);
    		}
    	});
        
        remember.setVisibility(View.VISIBLE);
        remember.setText(getString(R.string.tr_16_754));
        remember.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			ActivityX.saveToPrefs("key_save_transportchoises", true);
    			onDone(context);

    		}
    	});
        
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(getString(R.string.tr_0_5));
        cancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dismiss();
    		}
    	});
        
        
        		
        return rootView;

    }

	private void onDone(Context context) {
		long value = adapter.getSelectedLines();
    	
    	Intent data = new Intent();
    	// Example: 3 of 5 enabled gives a counted summary and a subset flag of true, while all 5
    	// enabled gives false.
    	int enabled = adapter.getEnabledCount();
    	data.putExtra(KEY_RESULT_1, getText(context, enabled, listItems.length, ""));
    	data.putExtra(KEY_RESULT_2, (enabled < listItems.length)); //true if chosen lines contain a subset
    	data.putExtra(KEY_RESULT_3, value);

    	// Region and preferences from the arguments are returned unchanged with the result.
    	data.putExtra(KEY_PREF, preferences);
    	data.putExtra(KEY_REGION, region);
    	// The callback from onAttach takes priority; otherwise the target fragment gets the result
    	// through onActivityResult with the fixed request code. With neither, the result is
    	// dropped but the dialog still closes.
    	if(resultCallback != null)
    		resultCallback.onJourneyLineTypeResult(REQUEST_JOURNEY_LINE_TYPE, Activity.RESULT_OK, data);
    	else {
    		Fragment caller = this.getTargetFragment();
    		if(caller != null) {
    			caller.onActivityResult(REQUEST_JOURNEY_LINE_TYPE, Activity.RESULT_OK, data);
    		}
    	}
		dismiss();
	}
	
	/**
	 * Implemented by the host activity or target fragment to receive the Intent built in onDone.
	 */
	public interface IOnJourneyLineTypeResult
	{
		void onJourneyLineTypeResult(int requestCode, int resultCode, Intent data);
	}
}
