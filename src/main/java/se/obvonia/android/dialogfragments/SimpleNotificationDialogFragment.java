/*
 * Shows a themed notice with an optional title, a message and one button whose label defaults to a
 * string resource; the button only dismisses. Every dismissal, by the button or any other way the
 * dialog closes, reports acceptance. The host activity's onAccept receives the request code from
 * the arguments, or, if the activity does not implement the interface, the target fragment
 * receives RESULT_OK. show does nothing once the manager's state is saved.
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
import androidx.fragment.app.FragmentManager;

import se.obvonia.android.mobitime.R;

public class SimpleNotificationDialogFragment extends DialogFragment
{
    private static final String KEY_LABEL = "key_label";
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_REQUESTCODE = "key_requestcode";
    /**
     * Filled from the arguments in onCreateView, so it stays 0 until the view is created.
     */
    private int requestCode;
    private IOnNotificationAccept callback;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A host activity without the interface leaves callback null, and acceptance then goes
            // to the target fragment.
            callback = (IOnNotificationAccept) activity;
        }
        catch (ClassCastException ignored)
        {
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Skipping show here avoids the exception super.show would raise when committing after
        // state is saved; the notice is silently dropped.
        if(manager.isStateSaved())
        {
            return;
        }

        super.show(manager, tag);
    }

    /**
     * Storing values in the arguments lets the framework rebuild the dialog through the empty
     * constructor.
     */
    public SimpleNotificationDialogFragment(final String title, final String message, final String label, final int requestCode)
    {
        Bundle args = new Bundle();
        args.putString(KEY_LABEL, label);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_REQUESTCODE, requestCode);

        setArguments(args);
    }

    public SimpleNotificationDialogFragment(final String title, final String message, final int requestCode)
    {
        this(title, message, null, requestCode);
    }

    public SimpleNotificationDialogFragment(final String message, final int requestCode)
    {
        this(null, message, null, requestCode);
    }

    public SimpleNotificationDialogFragment()
    {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        // Requires arguments set by one of the argument constructors.
        Bundle arguments = getArguments();

        View view = inflater.inflate(R.layout.alert_text, container);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);
        String label = arguments.getString(KEY_LABEL);
        // Saved to the field because handleAcceptance reads it later, at dismissal.
        requestCode = arguments.getInt(KEY_REQUESTCODE);

        // A null label falls back to the string resource, as in the two shorter constructors.
        if(label == null)
            label = getString(R.string.tr_0_0);

        if(title != null)
        {
            TextView view_title = (TextView) view.findViewById(R.id.title);
            view_title.setVisibility(View.VISIBLE);
            view_title.setText(title);
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(message);

        Button button = (Button)view.findViewById(R.id.btnPositive);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button sends nothing itself; dismiss triggers onDismiss, which reports
                // acceptance.
                SimpleNotificationDialogFragment.this.dismiss();
            }
        });

        return view;
    }





    /**
     * A separate type from PopUpLinkDialogFragment's interface of the same shape; an activity must
     * implement this one to hear from this dialog.
     */
    public interface IOnNotificationAccept
    {
        void onAccept(int requestCode);
    }


    /**
     * The callback gets the stored request code; the target fragment gets its target request code
     * with RESULT_OK and no data.
     */
    private void handleAcceptance()
    {
        if(callback != null)
        {
            callback.onAccept(requestCode);
        }
        else
        {
            final Fragment targetFragment = getTargetFragment();
            if(targetFragment != null)
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Acceptance is reported after super's teardown on every dismissal, not only after a
        // button press.
        handleAcceptance();
    }

}
