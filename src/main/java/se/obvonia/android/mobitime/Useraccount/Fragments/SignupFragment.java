package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * First page of creating an account: what the account is for and the terms, then on to the phone number page.
 */
public class SignupFragment extends XFragment {
    public static final String TAG = "SignupFragment.tag";

    private Callbacks mCallbacks;
    private UserAccountRegisterFragment.UserAccountRegisterInterface listener;

    public SignupFragment() {
    }

    public SignupFragment(Callbacks callbacks, UserAccountRegisterFragment.UserAccountRegisterInterface listener) {
        mCallbacks = callbacks;
        this.listener = listener;
    }

    public interface Callbacks {
        void onContinue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup, container, false);
        TextView tvInfoText = view.findViewById(R.id.infoText);
        TextView tvPul = view.findViewById(R.id.tvPul);
        Button btnContinue = view.findViewById(R.id.btnContinue);

        UserAccountResponse.Texts texts = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");
        String description = texts != null ? texts.ua_description_create : null;
        tvInfoText.setText(description != null ? description : getString(R.string.signup_description));
        String pul = texts != null && texts.ua_accept_pul != null ? texts.ua_accept_pul : getString(R.string.tr_16_824);
        tvPul.setText(Html.fromHtml(String.format("<u>%1$s</u>", pul)));
        tvPul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onShowPUL();
            }
        });

        btnContinue.setText(getString(R.string.tr_34_25));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null)
                    mCallbacks.onContinue();
            }
        });
        return view;
    }
}
