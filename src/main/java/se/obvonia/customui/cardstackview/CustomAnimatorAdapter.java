package se.obvonia.customui.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.animation.AccelerateDecelerateInterpolator;

public abstract class CustomAnimatorAdapter {
    private static final int ANIMATION_DURATION = 400;

    protected CustomCardStackView mCardStackView;
    protected AnimatorSet mSet;
    private boolean mNoDuration;
    private boolean mExpanded;

    public CustomAnimatorAdapter(CustomCardStackView cardStackView) {
        mCardStackView = cardStackView;
    }

    protected abstract void itemExpandAnimatorSet(CustomCardStackView.ViewHolder viewHolder, int position);

    protected abstract void itemCollapseAnimatorSet(CustomCardStackView.ViewHolder viewHolder);

    void itemClick(final CustomCardStackView.ViewHolder viewHolder, int position) {
        if (isRunning()) {
            return;
        }
        mSet = new AnimatorSet();
        mSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mSet.setDuration(getDuration());

        final boolean expanding = !mExpanded;
        if (expanding) {
            mCardStackView.setSelectPosition(position);
        }
        setAnimationState(CustomCardStackView.ViewHolder.ANIMATION_STATE_START, viewHolder, expanding);
        viewHolder.onPreItemExpand(expanding);
        if (expanding) {
            itemExpandAnimatorSet(viewHolder, position);
        } else {
            viewHolder.onItemExpand(false);
            itemCollapseAnimatorSet(viewHolder);
        }
        mSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mExpanded = expanding;
                if (!expanding) {
                    mCardStackView.setSelectPosition(CustomCardStackView.DEFAULT_SELECT_POSITION);
                }
                viewHolder.onPostItemExpand(expanding);
                if (expanding) {
                    viewHolder.onItemExpand(true);
                }
                setAnimationState(CustomCardStackView.ViewHolder.ANIMATION_STATE_END, viewHolder, expanding);
                mCardStackView.onItemExpend(expanding);
            }
        });
        mSet.start();
    }

    private void setAnimationState(int state, CustomCardStackView.ViewHolder selected, boolean expanding) {
        for (CustomCardStackView.ViewHolder holder : mCardStackView.getViewHolders()) {
            holder.onAnimationStateChange(state, expanding && holder == selected);
        }
    }

    public boolean isRunning() {
        return mSet != null && mSet.isStarted();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public void setNoDuration(boolean noDuration) {
        mNoDuration = noDuration;
    }

    public int getDuration() {
        return mNoDuration ? 0 : ANIMATION_DURATION;
    }
}
