/*
 * Shows a themed dialog with an optional title, a message and a single button, all read from the
 * arguments; the button label defaults to a string resource. A press calls the host activity's
 * onButtonOkPressed with the arguments, or, if the activity does not implement the interface,
 * sends RESULT_OK to the target fragment, then dismisses. Every dismissal, by the button or
 * otherwise, also passes the arguments to the listener's onDismiss, so a press reaches the
 * listener twice.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import se.obvonia.android.mobitime.R;

public class SimpleMessageDialogFragment extends DialogFragment
{
    private static final String KEY_LABEL = "key_label";
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_TITLE = "key_title";
    private IOnDialogButtonOKPressed listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Any failure of the cast is swallowed, leaving listener null.
            listener = (IOnDialogButtonOKPressed) activity;
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Strings live in the arguments so the framework can rebuild the dialog through the empty
     * constructor.
     */
    public SimpleMessageDialogFragment(final String title, final String message, final String label)
    {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        setArguments(args);
    }

    public SimpleMessageDialogFragment(final String title, final String message)
    {
        this(title, message, null);
    }

    /**
     * With only a message there is no title view and the default label is used.
     */
    public SimpleMessageDialogFragment(final String message)
    {
        this(null, message, null);
    }

    public SimpleMessageDialogFragment()
    {
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if(listener != null)
        {
            // The same argument Bundle is handed over, so the listener can tell dialogs apart by
            // its contents.
            listener.onDismiss(getArguments());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        // Requires arguments set by one of the argument constructors.
        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);
        String label = arguments.getString(KEY_LABEL);
        if(label == null)
            label = getString(R.string.tr_0_0);

        View view = inflater.inflate(R.layout.alert_text, container);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        Button button = (Button)view.findViewById(R.id.btnPositive);

        // Without a title, the title view keeps the visibility it has in the layout.
        if(title != null)
        {
            TextView view_title = (TextView) view.findViewById(R.id.title);
            view_title.setVisibility(View.VISIBLE);
            view_title.setText(title);
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(message);

        button.setText(label);
        button.setContentDescription(label);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener takes priority; the target fragment is used only when the activity
                // did not implement the interface.
                if(listener != null)
                {
                    listener.onButtonOkPressed(getArguments());
                }
                else
                {
                    final Fragment femininus = getTargetFragment();
                    if (femininus != null)
                        femininus.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }

                // dismiss leads to onDismiss, so the listener also receives onDismiss after
                // onButtonOkPressed.
                SimpleMessageDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    public interface IOnDialogButtonOKPressed
    {
        void onButtonOkPressed(Bundle data);
        void onDismiss(Bundle data);
    }
}
