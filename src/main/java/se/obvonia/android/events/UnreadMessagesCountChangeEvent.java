/*
 * Carries the new unread message count as a plain int.
 */
package se.obvonia.android.events;

public class UnreadMessagesCountChangeEvent {
    public int newCount;

    public UnreadMessagesCountChangeEvent(int newCount) {
        this.newCount = newCount;
    }
}
