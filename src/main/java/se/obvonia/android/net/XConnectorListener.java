/*
 * Callback interface with one argument-free notification, connected(), for connection
 * establishment.
 */
package se.obvonia.android.net;

public interface XConnectorListener {
	
	public void connected();
	
}
