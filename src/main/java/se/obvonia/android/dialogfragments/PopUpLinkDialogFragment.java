/*
 * Shows a full-screen dialog with a message and one button per web link from a PopupLinkMessage.
 * The message comes from the fragment arguments in onCreate, or is pushed later through
 * setPopUpLinkMessage. onCreateView binds the views and calls layout, which fills the text, adds
 * the buttons and picks the row orientation; updateViews redraws only once the views exist. A
 * button press records on the application instance that the popup was shown, opens the link's URL
 * if it has one, and dismisses. Every dismissal then reports acceptance to the host activity's
 * callback or, failing that, to the target fragment.
 */
package se.obvonia.android.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.internalweblink.Models.WebLink;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class PopUpLinkDialogFragment extends DialogFragment
{
    private PopupLinkMessage popupLinkMessage;
    private static final String KEY_REQUESTCODE = "key_requestcode";
    private static final String KEY_POPUP_LINK_MESSAGE = "key_popup_link_message";

    @BindView(R.id.textView) protected TextView textView;
    @BindView(R.id.buttonGroup) protected LinearLayout buttonGroup;

    private int requestCode;
    private IOnNotificationAccept callback;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity is the first choice for onAccept; if it does not implement the
            // interface, the cast fails, the trace is printed and callback stays null, so
            // handleAcceptance falls back to the target fragment.
            callback = (IOnNotificationAccept) context;
        }
        catch (ClassCastException ignored)
        {
            ignored.printStackTrace();
        }
    }

    /**
     * Works before or after the views exist, because updateViews redraws only when both bound
     * views are non-null. If called before onCreate on an instance built with arguments, onCreate
     * replaces this value with the one stored in the arguments.
     */
    public void setPopUpLinkMessage(PopupLinkMessage popUpLinkMessage)
    {
        this.popupLinkMessage = popUpLinkMessage;
        updateViews();
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // super.show would commit a transaction after onSaveInstanceState and throw; here the
        // dialog is simply not shown in that state.
        if(manager.isStateSaved())
            return;

        super.show(manager, tag);
    }

    /**
     * The message must be Serializable to go in the Bundle. Keeping it in the arguments lets the
     * framework rebuild the fragment through the empty constructor and restore both values in
     * onCreate.
     */
    public PopUpLinkDialogFragment(final PopupLinkMessage popupLinkMessage, final int requestCode)
    {
        Bundle args = new Bundle();
        args.putSerializable(KEY_POPUP_LINK_MESSAGE, popupLinkMessage);
        args.putInt(KEY_REQUESTCODE, requestCode);

        setArguments(args);
    }

    public PopUpLinkDialogFragment()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if(data != null)
        {
            popupLinkMessage = (PopupLinkMessage) data.getSerializable(KEY_POPUP_LINK_MESSAGE);
            // getInt returns 0 when the key is absent.
            requestCode = data.getInt(KEY_REQUESTCODE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // onBackPressed does nothing, so the back key cannot close the dialog and the user must
        // press one of its buttons.
        return new Dialog(getActivity(), R.style.Dialog_Theme_FullScreen)
        {
            @Override
            public void onBackPressed()
            {
                //Do nothing.
            }
        };
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the exit call in onPause, so the helper sees balanced enter and exit calls
        // for each resume.
        if(getActivity() instanceof ActivityX)
            ((ActivityX) getActivity()).ticketBlobbServiceHelper.onEnterNoTicketBlobbActivity();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(getActivity() instanceof ActivityX)
            ((ActivityX) getActivity()).ticketBlobbServiceHelper.onExitFromNoTicketBlobbActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog, container);
        // Binding has to come before layout, which dereferences textView and buttonGroup without a
        // null check.
        ButterKnife.bind(this, view);
        layout();
        return view;
    }

    protected void updateViews()
    {
        if(textView != null && buttonGroup != null)
        {
            // Clearing the old buttons first keeps repeated updates from stacking duplicates.
            buttonGroup.removeAllViews();
            layout();
        }
    }

    private void layout()
    {
        textView.setVisibility(View.VISIBLE);

        if(popupLinkMessage != null && popupLinkMessage.msg != null)
        {
            textView.setText(popupLinkMessage.msg);
        }

        ArrayList<WebLink> list = null;
        if (popupLinkMessage != null && popupLinkMessage.linkList != null)
        {
            list = popupLinkMessage.linkList;
        }

        // Set when any link has a null url, whatever its label.
        boolean atLeastOneLinkLableIsNull = false;
        if (list != null)
        {
            for (WebLink weblink : list)
            {
                addButton(getLayoutInflater(), weblink, buttonGroup);
                if (weblink.url == null)
                {
                    atLeastOneLinkLableIsNull = true;
                }
            }

            // && binds tighter than ||. Two links with one lacking a url, or one link with a url,
            // lay the buttons out side by side. Two links that both have URLs, a single link
            // without one, or three links stack vertically.
            if ((list.size() == 2 && atLeastOneLinkLableIsNull) ||
                    list.size() == 1 && !atLeastOneLinkLableIsNull )
            {
                buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
            }
            else
            {
                buttonGroup.setOrientation(LinearLayout.VERTICAL);
            }
        }
        // A message with no text whose links all have URLs, or that has no links, dismisses at
        // once. That dismissal still runs onDismiss and reports acceptance.
        if(!atLeastOneLinkLableIsNull && popupLinkMessage != null && popupLinkMessage.msg == null)
        {
            dismiss();
        }
    }

    private void addButton(final LayoutInflater inflater, final WebLink weblink, LinearLayout parentView)
    {
        // attachToRoot is false so the button can be configured before it is added to the group.
        Button button = (Button) inflater.inflate(R.layout.dialog_button, parentView, false);
        final Activity activity = getActivity();

        // The resource string is the label whenever the link or its label is null.
        String buttonText = getString(R.string.tr_0_0);
        if (weblink != null && weblink.label != null)
        {
            buttonText = weblink.label;
        }
        button.setText(buttonText);
        button.setOnClickListener(view ->
        {
            // Set on every press, whether or not the link has a URL.
            MobiTimeApplication.instance.hasShownPopUpLinkForAppInstance = true;
            if (weblink != null && weblink.url != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(weblink.url));
                // The activity was captured when the button was built. ActivityX launches go
                // through startActivityOverride; with no activity, nothing is launched but the
                // dialog still dismisses.
                if (activity instanceof ActivityX)
                {
                    ((ActivityX) activity).startActivityOverride(intent);
                }
                else
                if (activity != null)
                {
                    activity.startActivity(intent);
                }
                dismiss();
            }
            else
            {
                dismiss();
            }
        });
        parentView.addView(button);
    }

    /**
     * Implemented by the host activity to learn that this dialog was closed; it receives the
     * request code stored in the arguments.
     */
    public interface IOnNotificationAccept
    {
        void onAccept(int requestCode);
    }


    /**
     * Runs on every dismissal. The callback gets this fragment's own request code, while the
     * target fragment gets its target request code with RESULT_OK and no data.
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
        // Called after super so the dialog's own teardown is done before listeners react.
        handleAcceptance();
    }

}
