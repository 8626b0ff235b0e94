/*
 * Shows a themed question with an optional title, a message, a positive button and optional
 * negative and neutral buttons; labels and request code come from the arguments. Each button
 * builds an Intent holding a copy of the arguments plus KEY_RESULT_BUTTON set to that button's
 * code, delivers it, then dismisses. Delivery goes to the callback found in onAttach and to the
 * listener from setOnSyncQuestionAnweredListener, to both if both are set. With neither, the
 * target fragment gets onQuestionAnwered if it implements the interface, otherwise
 * onActivityResult. onDetach notifies the listener before detaching.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import androidx.fragment.app.FragmentTransaction;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;

public class SimpleMessageDialogFragmentWithQ extends DialogFragment
{
    public static final String KEY_EXTRA_DATA = "key_extra_data";
    /**
     * Request code used by the four-argument constructor.
     */
    public static final int REQUEST_CODE_ANSWER = 986895;

    public static final String KEY_RESULT_BUTTON = "key_result_button";
    public interface IOnQuestionAnwered
    {
        /**
         * Same values as DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
         */
        byte POSITIVE = -1;
        byte NEGATIVE = -2;
        byte NEUTRAL = -3;

        void onQuestionAnwered(int requestCode, byte which, Intent extraData);
    }

    /**
     * Adds onDetatch, which this dialog calls from onDetach.
     */
    public interface IOnSyncQuestionAnswered extends SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered
    {
        void onDetatch();
    }

    private static final String KEY_LABELPOSITIVE = "key_positive";
    private static final String KEY_LABELNEUTRAL = "key_neutral";
    private static final String KEY_LABELNEGATIVE = "key_negative";
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_REQUESTCODE = "key_requestcode";

    private IOnQuestionAnwered callback;
    /**
     * Set only by the caller and never put in the arguments, so it exists only on this instance.
     */
    private IOnSyncQuestionAnswered listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The null check keeps a callback found on an earlier attach.
        if(callback == null)
        {
            try
            {
                callback = (IOnQuestionAnwered) activity;
            }
            catch (ClassCastException e)
            {
                try
                {
                    // A null target fragment casts without error and leaves callback null; a
                    // target that does not implement the interface is caught and logged.
                    callback = (IOnQuestionAnwered) getTargetFragment();
                }
                catch (ClassCastException cce)
                {
                    LogUtils.d("Debug", "Activity or Fragment does not implement IOnQuestionAnwered interface");
                }
            }
        }
    }

    public void setOnSyncQuestionAnweredListener(final IOnSyncQuestionAnswered listener)
    {
        this.listener = listener;
    }

    public SimpleMessageDialogFragmentWithQ()
    {
    }

    /**
     * No neutral button, and REQUEST_CODE_ANSWER as request code.
     */
    public SimpleMessageDialogFragmentWithQ(final String title, final String message, final String positive, final String negative)
    {
        this(title, message, positive, negative, null, REQUEST_CODE_ANSWER);
    }

    public SimpleMessageDialogFragmentWithQ(final String title, final String message, final String positive, final String negative, final String neutral, final int requestCode)
    {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_LABELPOSITIVE, positive);
        args.putString(KEY_LABELNEGATIVE, negative);
        args.putString(KEY_LABELNEUTRAL, neutral);
        args.putInt(KEY_REQUESTCODE, requestCode);
        setArguments(args);
    }

    public SimpleMessageDialogFragmentWithQ(final String title, final String message, final String positive, final String negative, final int requestCode)
    {
        this(title, message, positive, negative, null, requestCode);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        //Use below code instead of super.show here to handle fragment transaction after onSaveInstanceState
        try
        {
            // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, at
            // the cost that the addition may be lost if state is restored. Any
            // IllegalStateException is logged and the dialog is not shown.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException ignored)
        {
            Log.e("IllegalStateException", "Exception", ignored);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), R.style.Dialog_Theme);
    }

    @Override
    public void onDetach()
    {
        // Runs before super.onDetach, while the fragment is still attached.
        if(listener != null)
        {
            listener.onDetatch();
        }

        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        // Requires arguments set by one of the argument constructors.
        Bundle arguments = getArguments();
        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);
        String positive = arguments.getString(KEY_LABELPOSITIVE);
        String negative = arguments.getString(KEY_LABELNEGATIVE);
        String neutral = arguments.getString(KEY_LABELNEUTRAL);
        // getInt gives 0 when the key is absent.
        final int requestCode = arguments.getInt(KEY_REQUESTCODE);

        View view = inflater.inflate(R.layout.alert_text, container);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        if(title != null)
        {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        textView.setVisibility(View.VISIBLE);
        textView.setText(message);

        // The positive button is always shown, even when its label is null.
        Button button = (Button)view.findViewById(R.id.btnPositive);
        button.setText(positive);
        button.setContentDescription(positive);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle data = getArguments();
                Intent intent = new Intent();
                if(data != null)
                {
                    // Copying the arguments gives the receiver the title, message, labels and
                    // request code along with the pressed button.
                    intent.putExtras(data);
                }
                intent.putExtra(KEY_RESULT_BUTTON, IOnQuestionAnwered.POSITIVE);
                // Both receivers get the same Intent; if callback and listener are one object, it
                // is called twice.
                if(callback != null || listener != null)
                {
                    if(callback != null)
                    {
                        callback.onQuestionAnwered(requestCode, IOnQuestionAnwered.POSITIVE, intent);
                    }
                    if(listener != null)
                    {
                        listener.onQuestionAnwered(requestCode, IOnQuestionAnwered.POSITIVE, intent);
                    }
                }
                else
                {
                    final Fragment femininus = getTargetFragment();
                    if (femininus != null)
                    {
                        // The interface call carries this dialog's request code; onActivityResult
                        // instead gets the target request code.
                        if(femininus instanceof IOnQuestionAnwered)
                        {
                            ((IOnQuestionAnwered) femininus).onQuestionAnwered(requestCode, IOnQuestionAnwered.POSITIVE, intent);
                        }
                        else
                        {
                            femininus.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                }
                SimpleMessageDialogFragmentWithQ.this.dismiss();
            }
        });

        // The negative button appears only when a label was given.
        if(negative != null)
        {
            Button buttonn = (Button)view.findViewById(R.id.btnNegative);
            buttonn.setVisibility(View.VISIBLE);
            buttonn.setText(negative);
            buttonn.setContentDescription(negative);
            buttonn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle data = getArguments();
                    Intent intent = new Intent();
                    if(data != null)
                    {
                        intent.putExtras(data);
                    }
                    intent.putExtra(KEY_RESULT_BUTTON, IOnQuestionAnwered.NEGATIVE);
                    if(callback != null || listener != null)
                    {
                        if(callback != null)
                        {
                            callback.onQuestionAnwered(requestCode, IOnQuestionAnwered.NEGATIVE, intent);
                        }
                        if(listener != null)
                        {
                            listener.onQuestionAnwered(requestCode, IOnQuestionAnwered.NEGATIVE, intent);
                        }
                    }
                    else
                    {
                        final Fragment femininus = getTargetFragment();
                        if (femininus != null)
                        {
                            if(femininus instanceof IOnQuestionAnwered)
                            {
                                ((IOnQuestionAnwered) femininus).onQuestionAnwered(requestCode, IOnQuestionAnwered.NEGATIVE, intent);
                            }
                            else
                            {
                                // Negative reports RESULT_CANCELED, while positive and neutral
                                // both report RESULT_OK, so onActivityResult receivers must read
                                // KEY_RESULT_BUTTON to tell positive from neutral.
                                femininus.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                            }
                        }
                    }
                    SimpleMessageDialogFragmentWithQ.this.dismiss();
                }
            });
        }

        // The neutral button appears only when a label was given; the four-argument constructor
        // passes none.
        if(neutral != null)
        {
            Button buttonn = (Button)view.findViewById(R.id.btnNeutral);
            buttonn.setVisibility(View.VISIBLE);
            buttonn.setText(neutral);
            buttonn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle data = getArguments();
                    Intent intent = new Intent();
                    if(data != null)
                    {
                        intent.putExtras(data);
                    }
                    intent.putExtra(KEY_RESULT_BUTTON, IOnQuestionAnwered.NEUTRAL);
                    if(callback != null || listener != null)
                    {
                        if(callback != null)
                        {
                            callback.onQuestionAnwered(requestCode, IOnQuestionAnwered.NEUTRAL, intent);
                        }
                        if(listener != null)
                        {
                            listener.onQuestionAnwered(requestCode, IOnQuestionAnwered.NEUTRAL, intent);
                        }
                    }
                    else
                    {
                        final Fragment femininus = getTargetFragment();
                        if (femininus != null)
                        {
                            if(femininus instanceof IOnQuestionAnwered)
                            {
                                ((IOnQuestionAnwered) femininus).onQuestionAnwered(requestCode, IOnQuestionAnwered.NEUTRAL, intent);
                            }
                            else
                            {
                                femininus.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            }
                        }
                    }
                    SimpleMessageDialogFragmentWithQ.this.dismiss();
                }
            });
        }
        return view;
    }
}
