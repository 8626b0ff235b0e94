/*
 * Static helpers that apply a set of fragment transition animators to a FragmentTransaction and
 * return that same transaction, so calls can be chained. Each fixed set gives enter and exit
 * animators for the forward change. It also gives pop-enter and pop-exit ones that play when the
 * transaction is popped from the back stack, so going back shows the mirrored motion.
 * setEnterRightAnimationNoReturn sets only the forward pair. getEnterRightAnimation returns the
 * same four ids as setEnterRightAnimation, as an array.
 */
package se.obvonia.android.mobitime.util;

import androidx.fragment.app.FragmentTransaction;

import se.obvonia.android.mobitime.R;

public class XAnimationUtils
{

    /**
     * Arguments go to setCustomAnimations in its own order: enter, exit, pop enter, pop exit,
     * whatever the parameter names suggest.
     */
    public static FragmentTransaction setCustomAnimations(FragmentTransaction transaction, int leftInAnimation, int leftOutAnimation, int rightInAnimation, int rightOutAnimation)
    {
        transaction.setCustomAnimations(leftInAnimation, leftOutAnimation, rightInAnimation, rightOutAnimation);
        return transaction;
    }

    public static FragmentTransaction setFlipRightAnimation(FragmentTransaction transaction)
    {
        transaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        return transaction;
    }

    public static FragmentTransaction setFlipLeftAnimation(FragmentTransaction transaction)
    {
        // The mirror of setFlipRightAnimation, with left and right swapped in both the forward and
        // the pop pairs.
        transaction.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out, R.animator.card_flip_right_in, R.animator.card_flip_right_out);
        return transaction;
    }

    public static FragmentTransaction setEnterLeftAnimation(FragmentTransaction transaction)
    {
        transaction.setCustomAnimations(R.animator.fragment_enter_left, R.animator.fragment_exit_right, R.animator.fragment_enter_right, R.animator.fragment_exit_left);
        return transaction;
    }

    public static FragmentTransaction setEnterRightAnimation(FragmentTransaction transaction)
    {
        transaction.setCustomAnimations(R.animator.fragment_enter_right, R.animator.fragment_exit_left, R.animator.fragment_enter_left, R.animator.fragment_exit_right);
        return transaction;
    }


    /**
     * Holds the same four ids in the same order as setEnterRightAnimation; the two must be kept in
     * sync.
     */
    public static int[] getEnterRightAnimation()
    {
        return new int[]{R.animator.fragment_enter_right, R.animator.fragment_exit_left, R.animator.fragment_enter_left, R.animator.fragment_exit_right};
    }

    public static FragmentTransaction setEnterRightAnimationNoReturn(FragmentTransaction transaction)
    {
        // The two-argument form sets no pop animations, so popping this transaction plays no
        // custom motion.
        transaction.setCustomAnimations(R.animator.fragment_enter_right, R.animator.fragment_exit_left);
        return transaction;
    }

    public static FragmentTransaction setEnterBottomAnimation(FragmentTransaction transaction)
    {
        // The new fragment enters from the bottom as the old one leaves through the top; going
        // back reverses this.
        transaction.setCustomAnimations(R.animator.fragment_enter_bottom, R.animator.fragment_exit_top, R.animator.fragment_enter_top, R.animator.fragment_exit_bottom);
        return transaction;
    }
}
