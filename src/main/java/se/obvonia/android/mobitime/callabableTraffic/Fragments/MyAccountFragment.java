package se.obvonia.android.mobitime.callabableTraffic.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.obvonia.android.dialogfragments.SimpleMessageDialogFragmentWithQ;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * Shows the logged in user and lets the user log out on this device.
 */
public class MyAccountFragment extends XFragment {

    public static final String TAG = "MyAccountFragment.TAG";
    private static final int REQUEST_LOGOUT = 31;

    public interface IOnChangeMyAccountInformation {
        void onReturn();

        void onLogoutLocal();

        void onRequestUserAction(String text, int requestCode);
    }

    private IOnChangeMyAccountInformation listener;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);
        try {
            listener = (IOnChangeMyAccountInformation) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_account_fragment_layout, container, false);
        UserSession userSession = (UserSession) getArguments().getSerializable("key_usersession");
        if (userSession == null) {
            userSession = new UserSession();
        }
        ((TextView) v.findViewById(R.id.tvName)).setText(userSession.toUserString());
        ((TextView) v.findViewById(R.id.tvPhone)).setText(userSession.getPhoneString());
        ((TextView) v.findViewById(R.id.tvEmail)).setText(userSession.getEmailString());

        Button btnLogout = v.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRequestUserAction(getString(R.string.tr_16_673), REQUEST_LOGOUT);
                }
            }
        });
        Button btnReturn = v.findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onReturn();
                }
            }
        });
        return v;
    }

    public void onQuestionAnwered(int requestCode, byte answer, Intent data) {
        if (requestCode != REQUEST_LOGOUT || answer != SimpleMessageDialogFragmentWithQ.IOnQuestionAnwered.POSITIVE) {
            return;
        }
        startThreadAndWithRunnable(new Runnable() {
            @Override
            public void run() {
                UserSession.clearUserSession(false);
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnimation();
                        if (listener != null) {
                            listener.onLogoutLocal();
                        }
                    }
                });
            }
        }, true);
    }
}
