package se.obvonia.customui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener that only reports the end of the animation.
 */
public class EndAnimatorListener extends AnimatorListenerAdapter {

    public interface IOnEndAnimation {
        void onEndAnimation(Animator animator);
    }

    private final IOnEndAnimation onEndAnimation;

    public EndAnimatorListener(IOnEndAnimation onEndAnimation) {
        this.onEndAnimation = onEndAnimation;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEndAnimation.onEndAnimation(animation);
    }
}
