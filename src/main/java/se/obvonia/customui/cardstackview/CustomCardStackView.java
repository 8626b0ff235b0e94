package se.obvonia.customui.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CustomCardStackView extends ViewGroup {

    public static final int DEFAULT_SELECT_POSITION = -1;
    private static final int OVERLAP_GAPS_DP = 20;
    private static final int NUM_BOTTOM_SHOW = 3;

    private CustomStackAdapter mStackAdapter;
    private CustomAnimatorAdapter mAnimatorAdapter;
    private ItemExpendListener mItemExpendListener;
    private final List<ViewHolder> mViewHolders = new ArrayList<>();
    private int mSelectPosition = DEFAULT_SELECT_POSITION;
    private int mOverlapGaps;
    private int mTotalLength;
    private int mTouchSlop;
    private int mLastMotionY;
    private boolean mIsBeingDragged;

    public interface ItemExpendListener {
        void onItemExpend(boolean expend);
    }

    public CustomCardStackView(Context context) {
        this(context, null);
    }

    public CustomCardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCardStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOverlapGaps = (int) (OVERLAP_GAPS_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(CustomStackAdapter stackAdapter) {
        mStackAdapter = stackAdapter;
        mStackAdapter.setStackView(this);
        refreshView();
    }

    public CustomStackAdapter getAdapter() {
        return mStackAdapter;
    }

    public void setAnimatorAdapter(CustomAnimatorAdapter animatorAdapter) {
        mAnimatorAdapter = animatorAdapter;
    }

    public CustomAnimatorAdapter getmAnimatorAdapter() {
        return mAnimatorAdapter;
    }

    public void setItemExpendListener(ItemExpendListener itemExpendListener) {
        mItemExpendListener = itemExpendListener;
    }

    @SuppressWarnings("unchecked")
    void refreshView() {
        removeAllViews();
        mViewHolders.clear();
        scrollTo(0, 0);
        for (int i = 0; i < mStackAdapter.getItemCount(); i++) {
            ViewHolder holder = mStackAdapter.onCreateView(this, mStackAdapter.getItemViewType(i));
            mViewHolders.add(holder);
            holder.onItemExpand(false);
            addView(holder.itemView);
            mStackAdapter.bindView(mStackAdapter.getItem(i), i, holder);
        }
        requestLayout();
    }

    public List<ViewHolder> getViewHolders() {
        return mViewHolders;
    }

    public ViewHolder getCurrentViewholder() {
        if (mAnimatorAdapter != null && mAnimatorAdapter.isExpanded() && mSelectPosition >= 0 && mSelectPosition < mViewHolders.size()) {
            return mViewHolders.get(mSelectPosition);
        }
        return null;
    }

    public boolean canBeClicked() {
        return mAnimatorAdapter == null || !mAnimatorAdapter.isRunning();
    }

    public void performItemClick(int position) {
        if (position >= 0 && position < mViewHolders.size()) {
            performItemClick(mViewHolders.get(position));
        }
    }

    public void performItemClick(ViewHolder viewHolder) {
        if (mAnimatorAdapter != null && mViewHolders.contains(viewHolder)) {
            mAnimatorAdapter.itemClick(viewHolder, mViewHolders.indexOf(viewHolder));
        }
    }

    void onItemExpend(boolean expend) {
        if (mItemExpendListener != null) {
            mItemExpendListener.onItemExpend(expend);
        }
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
    }

    public int getOverlapGaps() {
        return mOverlapGaps;
    }

    public int getNumBottomShow() {
        return NUM_BOTTOM_SHOW;
    }

    public int getTotalLength() {
        return mTotalLength;
    }

    private int getNormalHeight(int index) {
        int minHeight = index < mViewHolders.size() ? mViewHolders.get(index).mMinHeight : 0;
        return minHeight > 0 ? minHeight : getChildAt(index).getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mTotalLength = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int maxHeight = i < mViewHolders.size() ? mViewHolders.get(i).mMaxHeight : 0;
            measureChildWithMargins(child, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(maxHeight, maxHeight > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED), 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getMeasuredHeight() < lp.minHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.minHeight, MeasureSpec.EXACTLY));
            }
            mTotalLength += getNormalHeight(i) + lp.topMargin + lp.bottomMargin;
            if (i != 0) {
                mTotalLength -= mOverlapGaps * 2;
            }
        }
        setMeasuredDimension(width, resolveSize(mTotalLength, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childTop = getPaddingTop();
        int childLeft = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            childTop += lp.topMargin;
            if (i != 0) {
                childTop -= mOverlapGaps * 2;
            }
            child.layout(childLeft + lp.leftMargin, childTop, childLeft + lp.leftMargin + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            childTop += getNormalHeight(i) + lp.bottomMargin;
        }
    }

    private int getScrollRange() {
        return Math.max(0, mTotalLength - getHeight());
    }

    private boolean canScroll() {
        return getScrollRange() > 0 && getCurrentViewholder() == null && canBeClicked();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs((int) ev.getY() - mLastMotionY) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionY = (int) ev.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int y = (int) ev.getY();
                int scrollY = Math.max(0, Math.min(getScrollRange(), getScrollY() + mLastMotionY - y));
                scrollTo(0, scrollY);
                mLastMotionY = y;
                break;
            default:
                mIsBeingDragged = false;
                break;
        }
        return true;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        private int minHeight;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setMinHeight(int minHeight) {
            this.minHeight = minHeight;
        }
    }

    public abstract static class ViewHolder {
        public static final int ANIMATION_STATE_START = 0;
        public static final int ANIMATION_STATE_END = 1;

        public final View itemView;
        private int mMinHeight;
        private int mMaxHeight;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public void setMinMaxHeight(int minHeight, int maxHeight) {
            mMinHeight = minHeight;
            mMaxHeight = maxHeight;
        }

        public abstract void onItemExpand(boolean isExpanded);

        public void onPreItemExpand(boolean isExpanding) {
        }

        public void onPostItemExpand(boolean isExpanding) {
        }

        public void onAnimationStateChange(int state, boolean willBeSelected) {
        }
    }
}
