package se.obvonia.android.mobitime.TicketWizards.Adapters;

import android.animation.ObjectAnimator;
import android.view.View;

import java.util.List;

import se.obvonia.customui.cardstackview.CustomAnimatorAdapter;
import se.obvonia.customui.cardstackview.CustomCardStackView;

public class CustomUpDownStackAnimatorAdapter extends CustomAnimatorAdapter {

    public CustomUpDownStackAnimatorAdapter(CustomCardStackView cardStackView) {
        super(cardStackView);
    }

    // The selected card moves to the top, the first cards after it peek out at the bottom, the rest slide out below.
    @Override
    protected void itemExpandAnimatorSet(CustomCardStackView.ViewHolder viewHolder, int position) {
        int top = mCardStackView.getScrollY() + mCardStackView.getPaddingTop();
        int bottom = mCardStackView.getScrollY() + mCardStackView.getHeight();
        List<CustomCardStackView.ViewHolder> viewHolders = mCardStackView.getViewHolders();
        int showCount = Math.min(mCardStackView.getNumBottomShow(), viewHolders.size() - 1);
        int shown = 0;
        for (CustomCardStackView.ViewHolder holder : viewHolders) {
            View child = holder.itemView;
            float childTop;
            if (holder == viewHolder) {
                childTop = top;
            } else if (shown < showCount) {
                childTop = bottom - (showCount - shown) * mCardStackView.getOverlapGaps();
                shown++;
            } else {
                childTop = bottom;
            }
            mSet.play(ObjectAnimator.ofFloat(child, View.Y, child.getY(), childTop));
        }
    }

    @Override
    protected void itemCollapseAnimatorSet(CustomCardStackView.ViewHolder viewHolder) {
        for (CustomCardStackView.ViewHolder holder : mCardStackView.getViewHolders()) {
            View child = holder.itemView;
            mSet.play(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, child.getTranslationY(), 0f));
        }
    }
}
