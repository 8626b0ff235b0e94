package se.obvonia.android.helpers.Keyboard;

/**
 * Abstraction on what to do when unregister
 */
public interface Unregistrar {
    /**
     * Undoes a registration, for example when a view is destroyed.
     */
    void unregister();
}
