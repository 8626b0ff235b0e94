/*
 * Shows an input for a code with a confirm button and hands the entered code to the host activity
 * through IOnAction. The host must implement IOnAction; otherwise the callback reference stays
 * null and every host call is skipped. The code text and enabled state come from the arguments on
 * first creation and from saved state after a recreation. Confirming with three or more characters
 * locks the input until enable() unlocks it. A tap on the field and the end of an enter animation
 * both show the keyboard and then, after a medium animation delay, ask the host to run a refocus
 * step.
 */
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.customui.animations.EndAnimatorListener;

public class CodeConfimationFragment extends XFragment {
    public static final String TAG = "code_confirmation_fragment";

    /**
     * Null when the host does not implement the interface and again after detach, so every use
     * checks it first.
     */
    private IOnAction onAction;
    public static final String KEY_CODE = "key_code";
    public static final String KEY_ENABLED = "key_enabled";
    public static final String KEY_HAS_BUTTON = "key_hasbutton";
    /**
     * Last known code text, filled from the arguments, from saved state or from the latest confirm
     * attempt.
     */
    private String number;
    private boolean bEnabled;

    public interface IOnAction {
        /**
         * Receives the code only once it has passed the length check.
         */
        void confirmCode(String data);
        /**
         * The host decides when to run the given runnable, which refocuses the field if the
         * fragment is still added and not destroyed.
         */
        void onConfirmCodeAnimationEnd(Runnable r);
    }

    @BindView(R.id.editText1)
    protected EditText editText;
    @BindView(R.id.button1)
    protected Button button;

    @Override
    protected void onHandleFragmentAttatch(Context context) {
        super.onHandleFragmentAttatch(context);

        try {
            // A failed cast is only printed, leaving onAction null rather than failing the attach.
            onAction = (IOnAction) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored values win, because onCreateView reads the arguments only when there is no
        // saved state.
        if (savedInstanceState != null) {
            number = savedInstanceState.getString(KEY_CODE);
            bEnabled = savedInstanceState.getBoolean(KEY_ENABLED);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.code_confirmation_layout, container, false);
        ButterKnife.bind(this, rootView);
        Bundle bundle = getArguments();
        if (savedInstanceState == null) {
            bEnabled = true;
            RunSafe.setDebugContentDescription(R.string.runsafe_inputactivationnumber, editText);
            if (bundle != null) {
                number = bundle.getString(KEY_CODE);
            }
        }
        // A null number leaves the field empty, as setText treats null as empty text.
        editText.setText(number);
        editText.setEnabled(bEnabled);
        button.setEnabled(bEnabled);
        if (bundle != null) {
            // The button is hidden only when the arguments explicitly set this flag to false; a
            // missing flag keeps it visible.
            if (!bundle.getBoolean(KEY_HAS_BUTTON, true)) {
                button.setVisibility(View.GONE);
            }
        }
        editText.requestFocus();
        return rootView;
    }

    @OnClick(R.id.editText1)
    protected void onEditTextClick(View view) {
        handleOnScroll();
    }

    @OnClick(R.id.button1)
    protected void onButtonClick(View view) {
        String input = editText.getText().toString();
        number = input;
        // For example "12" is rejected with a message and the inputs stay enabled, while "123"
        // goes on; number is updated either way.
        if (input.length() < 3) {
            showMessage(getString(R.string.tr_16_67), true);
            return;
        }
        // Disabling both views before calling the host stops a second submission while the code is
        // being handled.
        editText.setEnabled(false);
        button.setEnabled(false);
        ActivityX.hideKeyboard0(getActivity(), editText);
        if (onAction != null) {
            onAction.confirmCode(input);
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
        outState.putString(KEY_CODE, editText.getText().toString());
        // Only the field's enabled state is saved, and on restore it is applied to the button as
        // well.
        outState.putBoolean(KEY_ENABLED, editText.isEnabled());
    }

    /**
     * Returns an empty string when the view has not been bound yet.
     */
    public String getCode() {
        if (editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    private void handleOnScroll() {
        if (isAddedAndNotDestroyed()) {
            ActivityX.showKeyboard0(getActivity(), editText);
            if (onAction != null) {
                // Delayed by the platform's medium animation duration in milliseconds; onAction is
                // checked again inside because the fragment may detach during the wait.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onAction != null) {
                            onAction.onConfirmCodeAnimationEnd(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAddedAndNotDestroyed()) {
                                        editText.requestFocus();
                                    }
                                }
                            });
                        }
                    }
                }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A zero nextAnim means no custom animation, so the default is used and no keyboard step
        // follows.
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

    public void hideKeyboard() {
        if (isAdded()) {
            ActivityX.hideKeyboard0(getActivity(), editText);
        }
    }

    /**
     * Does nothing unless the fragment is added; otherwise it re-enables input and repeats the
     * keyboard and refocus sequence.
     */
    public void enable() {
        if (isAdded()) {
            editText.setEnabled(true);
            button.setEnabled(true);
            editText.requestFocus();
            handleOnScroll();
        }
    }

}
