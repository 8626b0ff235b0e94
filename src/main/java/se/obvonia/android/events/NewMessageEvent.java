/*
 * Carries one message string, set by the constructor, to its receivers.
 */
package se.obvonia.android.events;

public class NewMessageEvent {
    public NewMessageEvent(String message) {
        this.message = message;
    }

    public String message;
}
