/*
 * Shows a dialog of title and message pairs, one row per pair, closed by a single button. The two
 * arrays are stored in the arguments and read back in onCreateView, which inflates one row layout
 * for each index.
 */
package se.obvonia.android.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;

public class NotificationWithSubtitlesDialogFragment extends XDialogFragment {
    private static final String KEY_TITLES = "key_titles";
    private static final String KEY_MESSAGES = "key_messages";

    public NotificationWithSubtitlesDialogFragment() {
    }

    /**
     * titles[i] is shown together with messages[i], so the two arrays must have the same length.
     */
    public NotificationWithSubtitlesDialogFragment(String[] titles, String[] messages) {
        Bundle args = new Bundle();
        args.putStringArray(KEY_TITLES, titles);
        args.putStringArray(KEY_MESSAGES, messages);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        String[] titles = args.getStringArray(KEY_TITLES);
        String[] messages = args.getStringArray(KEY_MESSAGES);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.alert_subtitle_msg, container);


        // If either array is null, no rows are added and only the button shows. Unequal lengths
        // throw IllegalArgumentException when the view is built, not in the constructor.
        if (titles != null && messages != null) {
            ViewGroup viewHolder = rootView.findViewById(com.google.android.material.R.id.container);
            if (titles.length != messages.length) {
                throw new IllegalArgumentException("Titles and Messages length does not match!");
            }
            for (int i = 0; i < titles.length; i++) {
                // Inflated with attachToRoot false and then added explicitly, so rows appear in
                // array order; two pairs give two rows.
                View v = inflater.inflate(R.layout.alert_title_msg_row, viewHolder, false);
                TextView title = v.findViewById(R.id.tvTitle);
                TextView msg = v.findViewById(R.id.tvMessage);
                title.setText(titles[i]);
                msg.setText(messages[i]);
                viewHolder.addView(v);
            }
        }
        Button okButton = rootView.findViewById(R.id.btnPositive);
        okButton.setText(getString(R.string.tr_0_0));
        RunSafe.setDebugContentDescription(R.string.runsafe_ok, okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(),R.style.Dialog_Theme);
    }
}
