package se.obvonia.util;

/**
 * A reader of protocol buffer encoded data.
 */
public interface ProtocolBufferReader {
	
	/**
	 * Fills the implementer from the decoded input; any exception is passed on to the caller.
	 */
	public void read(final ProtocolBufferInput reader) throws Exception;
	
}
