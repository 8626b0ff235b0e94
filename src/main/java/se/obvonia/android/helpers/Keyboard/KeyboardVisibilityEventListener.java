package se.obvonia.android.helpers.Keyboard;

/**
 * Interface definition for callback to be invoked when visibility of
 * keyboard gets changed.
 */
public interface KeyboardVisibilityEventListener {
    /**
     * Called when the visibility of the keyboard is changed.
     * @param isOpen True if keyboard appears, False otherwise.
     */
    void onVisibilityChanged(boolean isOpen);
}
