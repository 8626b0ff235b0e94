/*
 * Clickable rectangle paired with an integer action, plus the last touch point, a clicked flag and
 * a ripple size that callers read and grow. contains hit-tests against the rectangle. Equality and
 * hashing rest on its four edges only, so two buttons with different actions still compare equal.
 */
package se.obvonia.customui;

import android.graphics.Rect;

public class TicketButton {
    public int rippleSize = 1;
    private float x, y;
    private Rect rect;
    private int action;
    private boolean isClicked;

    public TicketButton(int left, int top, int right, int bottom, int action) {
        this.rect = new Rect(left, top, right, bottom);
        this.action = action;
    }

    public float getTouchedX() {
        return x;
    }

    public float getTouchedY() {
        return y;
    }

    public boolean isTouching() {
        // A touch at zero or below on either coordinate counts as no touch, so setTouchedAt(0, 0)
        // clears it.
        return this.x > 0 && this.y > 0;
    }

    public void setTouchedAt(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setIsClicked(boolean isClicked) {
        // Clearing the flag resets the ripple to its starting size of 1.
        if (!isClicked) {
            rippleSize = 1;
        }
        this.isClicked = isClicked;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TicketButton that = (TicketButton) obj;
        return this.rect.equals(that.rect);
    }

    public boolean equals(int left, int top, int right, int bottom) {
        return left == rect.left && top == rect.top && right == rect.right && bottom == rect.bottom;
    }

    @Override
    public int hashCode() {
        // Combines the same four edges as equals, so equal buttons hash equally.
        int result = rect.left;
        result = 31 * result + rect.top;
        result = 31 * result + rect.right;
        result = 31 * result + rect.bottom;
        return result;
    }

    public boolean contains(float x, float y) {
        // Coordinates are truncated before the test, so 9.7 becomes 9. Rect.contains includes the
        // left and top edges but excludes right and bottom.
        return rect.contains((int) x, (int) y);
    }

    public int getAction() {
        return action;
    }
}
