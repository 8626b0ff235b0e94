package se.obvonia.android.mobitime.payment.invoiceCompany.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.customui.animations.EndAnimatorListener;
import se.obvonia.util.PhoneNumberUtils;

/**
 * First stage of registering a company invoice: the traveller gives the mobile number the
 * activation code is sent to.
 */
public class RequestCodeFragment extends XFragment {
    public static final String TAG = "request_code_fragment";

    private static final String KEY_NUMBER = "key_number";
    private static final String KEY_ENABLED = "key_enabled";

    private IOnAction onAction;
    private String number;
    private boolean bEnabled = true;

    protected EditText editText;
    protected Button button;

    public interface IOnAction {
        void onRequestCode(String number);
        void onRequestCodeAnimationEnd(Runnable r);
    }

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);

        try {
            onAction = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            number = savedInstanceState.getString(KEY_NUMBER);
            bEnabled = savedInstanceState.getBoolean(KEY_ENABLED, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.request_code_layout, container, false);
        editText = rootView.findViewById(R.id.editText1);
        button = rootView.findViewById(R.id.button1);

        editText.setText(number);
        editText.setEnabled(bEnabled);
        button.setEnabled(bEnabled);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnScroll();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
        editText.requestFocus();
        return rootView;
    }

    private void onButtonClick() {
        String input = PhoneNumberUtils.filterNumber(editText.getText().toString());
        if (!PhoneNumberUtils.isValidLength(input)) {
            showMessage(getString(R.string.tr_16_42), true);
            return;
        }
        number = input;
        editText.setEnabled(false);
        button.setEnabled(false);
        ActivityX.hideKeyboard0(getActivity(), editText);
        if (onAction != null) {
            onAction.onRequestCode(input);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onAction = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editText != null) {
            outState.putString(KEY_NUMBER, editText.getText().toString());
            outState.putBoolean(KEY_ENABLED, editText.isEnabled());
        }
    }

    private void handleOnScroll() {
        if (isAddedAndNotDestroyed()) {
            ActivityX.showKeyboard0(getActivity(), editText);
            if (onAction != null) {
                onAction.onRequestCodeAnimationEnd(new Runnable() {
                    @Override
                    public void run() {
                        if (isAddedAndNotDestroyed()) {
                            editText.requestFocus();
                        }
                    }
                });
            }
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (nextAnim != 0) {
            Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            anim.addListener(new EndAnimatorListener(new EndAnimatorListener.IOnEndAnimation() {
                @Override
                public void onEndAnimation(Animator animator) {
                    handleOnScroll();
                }
            }));
            return anim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public void enable() {
        if (isAdded()) {
            editText.setEnabled(true);
            button.setEnabled(true);
            editText.requestFocus();
            handleOnScroll();
        }
    }
}
