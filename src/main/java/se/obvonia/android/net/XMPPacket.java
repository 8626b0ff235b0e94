/*
 * Pairs a received command code with a reader over its payload bytes.
 */
package se.obvonia.android.net;

import se.obvonia.util.ByteArrayInput;

public class XMPPacket {

	public int cmd;
	public ByteArrayInput data;

	public XMPPacket(int cmd, ByteArrayInput data) {
		this.cmd = cmd;
		this.data = data;
	}

}
