/*
 * Represents one numbered session on a shared XMPMobiTimeClient connection. A single packet slot
 * is handed off between the client's reader thread, which calls packetReceived and waits while the
 * slot is full, and the consumer, which calls receivePacket and waits while it is empty.
 */
package se.obvonia.android.net;

import java.io.IOException;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

public class XMPMobiTimeSession {

	protected boolean second;
	protected boolean last;
	protected boolean sentCMD;
	protected int session;
	protected XMPMobiTimeClient client;
	protected XMPPacket packet = null;

	public XMPMobiTimeSession(XMPMobiTimeClient client, int session) {
		this.client = client;
		this.session = session;
	}

	public void close() {
		client.closeSession(this);
	}

	public void writePacket(int cmd, ByteArrayOutput data) throws IOException {
		writePacket(cmd, data.getArray(), 0, data.current(), false);
	}

	/**
	 * sentCMD records whether the previous write was a continuation, in which case the client
	 * leaves the command out of the next frame.
	 */
	public void writePacket(int cmd, byte[] data, int idx, int len, boolean second) throws IOException {
		client.writePacket(cmd, data, idx, len, session, second, sentCMD);
		sentCMD = second;
	}

	public synchronized XMPPacket receivePacket() throws Exception {
		return receivePacket(30000);
	}

	/**
	 * A single wait of up to timeout ms is made; when a final packet was already taken, null is
	 * returned, and a timeout with no packet closes the whole connection and throws.
	 */
	public synchronized XMPPacket receivePacket(long timeout) throws Exception {
		if (packet == null) {
			if (last) return null;
			wait(timeout);
		}

		final XMPPacket packet = this.packet;

		if (packet == null) {
			Exception ex = new Exception();
			client.handleException(ex);
			throw ex;
		}

		this.packet = null;
		notify();

		return packet;
	}

	/**
	 * Blocks the reader thread until the consumer has taken the previous packet.
	 */
	public synchronized void packetReceived(int cmd, ByteArrayInput inbuf, boolean last) throws InterruptedException {
		while (packet != null) {
			wait();
		}
		packet = new XMPPacket(cmd, inbuf);
		this.last = last;
		notify();
	}

}
