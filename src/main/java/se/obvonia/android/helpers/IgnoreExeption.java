/*
 * Defines an unchecked exception that carries only a message.
 */
package se.obvonia.android.helpers;

@SuppressWarnings("serial")
public class IgnoreExeption extends RuntimeException {
	public IgnoreExeption(String msg) {
		super(msg);
	}
}
