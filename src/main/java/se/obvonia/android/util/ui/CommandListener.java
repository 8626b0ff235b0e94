/*
 * Callback invoked with a Command and an untyped screen object.
 */
package se.obvonia.android.util.ui;

public interface CommandListener {
	public void commandAction(Command cmd, Object screen);
}
