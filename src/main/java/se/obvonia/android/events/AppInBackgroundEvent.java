/*
 * Carries a boolean telling receivers whether the app is in background.
 */
package se.obvonia.android.events;

public class AppInBackgroundEvent {
    public boolean isInBackground;

    public AppInBackgroundEvent(boolean isInBackground) {
        this.isInBackground = isInBackground;
    }
}
