/*
 * Reads length-prefixed packets from a stream: a varint gives the size, and exactly that many
 * bytes are then wrapped in a ProtocolBufferInput.
 */
package se.obvonia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ProtocolBufferInputStreamReader {
	public final static int MAX_PACKET_SIZE = 1048576;

	protected InputStream is;

	public ProtocolBufferInputStreamReader(InputStream is) {
		this.is = is;
	}

	public ProtocolBufferInput readPacket() throws IOException {
		long lLength = ProtocolBufferInput.readVarint(is);
		int length = (int) lLength;

		// A zero length returns null, and lengths above 1048576 bytes are refused before the
		// buffer is allocated.
		if (length == 0) {
			return null;
		} else if (length > MAX_PACKET_SIZE) {
			throw new IOException("Packet to large. length = " + length + " > "
					+ MAX_PACKET_SIZE);
		} else {
			int i = 0;
			byte[] array = new byte[length];

			// read may return fewer bytes than requested, so the loop repeats until the buffer is
			// full or the stream ends.
			while (i < length) {
				int read = is.read(array, i, length - i);

				if (read == -1) {
					throw new EOFException("InputStream closed");
				}

				i += read;
			}

			return new ProtocolBufferInput(array);
		}
	}
}
