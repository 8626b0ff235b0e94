/*
 * Carries no data, so receivers can react only to its type.
 */
package se.obvonia.android.events;

public class OnLanguageChangeEvent {
    public OnLanguageChangeEvent() {
    }
}
