/*
 * Lists layer points sorted by name in a dialog and reports which point the user picked, or which
 * one to zoom to, then closes. The constructor sorts the array and stores it in the arguments, and
 * onCreateView reads it back into an adapter. The adapter's two click events each go to the
 * IOnAction activity found in onAttach. When there is no such activity, they go to the target
 * fragment's onActivityResult, with a result code that tells the two apart. The single button only
 * dismisses.
 */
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.Comparator;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.customui.listAdapters.LayerPointAdapterOrdinary;

public class LayerPointSelectDialogFragment extends DialogFragment {
	private static final String KEY_LIST = "key_list";
	private LayerPoint[] listItems;
	public static final String KEY_RESULT = "key_result";
	/**
	 * Result codes passed to the target fragment on the fallback path, with the chosen point
	 * stored under KEY_RESULT.
	 */
	public static final int RESULT_CODE_SHOW_MAP = 1;
	public static final int RESULT_CODE_ITEM_SELECTED = 2;
	private IOnAction callback;
	
	@Override
    public void show(FragmentManager manager, String tag) {
		if (manager.isStateSaved()) {
		    return;
		}
		super.show(manager, tag);
    }
	
	public interface IOnAction {
		void zoomTo(LayerPoint item);
		void onItemSelected(LayerPoint item);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Only the activity is checked here; a fragment host gets results through its
			// target-fragment link in the adapter callbacks instead.
			callback = (IOnAction)activity;
		}
		catch(ClassCastException cex)
		{
			LogUtils.d("LayerPointDialog","Activity is not implementing IOnAction. Are you calling from a Fragment?");
		}
	}
	public LayerPointSelectDialogFragment()
	{
		
	}
	public LayerPointSelectDialogFragment(LayerPoint[] listItems)
	{
		// Sorts the caller's array in place by name, so the caller's own array is reordered as
		// well.
		Arrays.sort(listItems, new Comparator<LayerPoint>() {

			@Override
			public int compare(LayerPoint lhs, LayerPoint rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		this.listItems = listItems;
		Bundle args = new Bundle();
		// Stored as a Serializable and cast back to LayerPoint[] in onCreateView.
		args.putSerializable(KEY_LIST, this.listItems);
		setArguments(args);
	}
	
	
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    return new Dialog(getActivity(),R.style.Dialog_Theme);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
        View rootView = inflater.inflate(R.layout.alert_rlist, container);
        ListView lv = (ListView)rootView.findViewById(android.R.id.list);
        
        Bundle args = getArguments();
        listItems = (LayerPoint[])args.getSerializable(KEY_LIST);

        LayerPointAdapterOrdinary adapter = new LayerPointAdapterOrdinary(activity, listItems, new LayerPointAdapterOrdinary.OnItemClick() {

			@Override
			public void onItemClick(LayerPoint data) {
				// Item taps go to onItemSelected or, failing that, to the target fragment with
				// RESULT_CODE_ITEM_SELECTED and the target request code. The dialog closes either
				// way, even when nobody receives the result.
				if(callback != null) {
					callback.onItemSelected(data);
				} else {
			        Fragment caller = LayerPointSelectDialogFragment.this.getTargetFragment();
			        if(caller != null) {
			        	Intent intent = new Intent();
			    		intent.putExtra(KEY_RESULT, data);
			            caller.onActivityResult(LayerPointSelectDialogFragment.this.getTargetRequestCode(), RESULT_CODE_ITEM_SELECTED, intent);
			        }
				}
				dismiss();
			}

			@Override
			public void onZoomToSA(LayerPoint data) {
				// Same routing as an item tap, but to zoomTo, or to the target fragment with
				// RESULT_CODE_SHOW_MAP.
				if(callback != null) {
					callback.zoomTo(data);
				} else {
			        Fragment caller = LayerPointSelectDialogFragment.this.getTargetFragment();
			        if(caller != null) {
			        	Intent intent = new Intent();
			    		intent.putExtra(KEY_RESULT, data);
			            caller.onActivityResult(LayerPointSelectDialogFragment.this.getTargetRequestCode(), RESULT_CODE_SHOW_MAP, intent);
			        }
				}
				dismiss();
			}
		});

        lv.setAdapter(adapter);
        Button okButton = (Button)rootView.findViewById(R.id.btnPositive);
        okButton.setText(getString(R.string.tr_0_5));
        // Closes the dialog without reporting any result.
        okButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dismiss();
    		}
    	});
        		
        return rootView;

    }
}
