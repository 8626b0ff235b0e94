/*
 * Shows a list of notes in a dialog with an optional title, a fixed footer text and one closing
 * button. The title, the button label and the note list travel through the arguments bundle.
 * onCreateView sorts the notes by id before handing them to the adapter.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.timetable.Adapters.NoteAdapterOrdinary;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;

public class NoteDialogFragment extends DialogFragment {
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_LABEL = "key_label";
	public static final String KEY_DATA = "key_data";
	
	
	/**
	 * Used on recreation; the title, label and notes then come only from the arguments.
	 */
	public NoteDialogFragment() {
	}
	
	@Override
    public void show(FragmentManager manager, String tag) {
		if (manager.isStateSaved()) {
		    return;
		}
		super.show(manager, tag);
    }
	

	/**
	 * A null label falls back to a default string in onCreateView, and a null title leaves the
	 * title view hidden.
	 */
	public NoteDialogFragment(String title, String label, ArrayList<Note> notes) {
		Bundle args = new Bundle();
		args.putString(KEY_LABEL, label);
		args.putSerializable(KEY_DATA, notes);
		args.putString(KEY_TITLE, title);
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
        TextView footer = (TextView)rootView.findViewById(R.id.additional_text);
        footer.setVisibility(View.VISIBLE);
        // The footer shows two fixed strings, each preceded by two line breaks.
        footer.setText(new StringBuffer("\n\n").append(getString(R.string.tr_16_836)).append("\n\n").append(getString(R.string.tr_16_837)).toString());
        
        Bundle args = getArguments();
        ArrayList<Note> notes = (ArrayList<Note>)args.getSerializable(KEY_DATA);
        String title = args.getString(KEY_TITLE);
        String label = args.getString(KEY_LABEL);
        if(label == null)
        	label = getString(R.string.tr_0_5);
        // Sorts the deserialized list in place by id. A null id counts as smallest and two null
        // ids compare equal, so ids null, B, A come out as null, A, B.
        Collections.sort(notes, new Comparator<Note>() {

            @Override
            public int compare(Note lhs, Note rhs) {
                if (lhs.id == null || rhs.id == null)
                    return lhs.id == rhs.id ? 0 : lhs.id == null ? -1 : 1;
                return lhs.id.compareTo(rhs.id);
            }
		});
        // The title view is made visible only when a title was given.
        if(title != null)
        {
        	TextView titleTv = (TextView)rootView.findViewById(butterknife.R.id.title);
        	titleTv.setVisibility(View.VISIBLE);
        	titleTv.setText(title);
        }
        NoteAdapterOrdinary adapter = new NoteAdapterOrdinary(activity, notes);

        lv.setAdapter(adapter);
        Button okButton = (Button)rootView.findViewById(R.id.btnPositive);
        // Shows the label from the arguments, or the default set above, and only dismisses the
        // dialog.
        okButton.setText(label);
        okButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dismiss();
    		}
    	});
        		
        return rootView;

    }
}
