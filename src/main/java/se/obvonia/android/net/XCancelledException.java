/*
 * Checked exception with a fixed "Cancelled by user." message, constructible only within this
 * package.
 */
package se.obvonia.android.net;

public class XCancelledException extends Exception {

    XCancelledException() {
        super("Cancelled by user.");
    }

}
