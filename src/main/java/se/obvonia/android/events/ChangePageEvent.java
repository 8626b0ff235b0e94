/*
 * Carries an int page position for receivers that switch pages.
 */
package se.obvonia.android.events;

public class ChangePageEvent {
    public int position;

    public ChangePageEvent(int position) {
        this.position = position;
    }
}
