/*
 * Decodes an unsigned integer whose first byte's high bits give its length: 0xxxxxxx is one byte,
 * 10xxxxxx two and 110xxxxx three, while 0xFF yields -1. For example, bytes 0x81 0x02 give (1 <<
 * 8) | 2 = 258.
 */
package se.obvonia.util;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamUIntReader {
	public static int readUPacked(InputStream is) throws IOException {
		int b = read(is);
		if ((b & 0x80) == 0)
			return b;
		else if ((b & 0xC0) == 0x80)
			return ((b & 0x3F) << 8) | read(is);
		else if ((b & 0xE0) == 0xC0)
			return ((b & 0x1F) << 16) | (read(is) << 8) | read(is);
		else if (b == 0xFF)
			return -1;
		else
			throw new IllegalArgumentException();
	}

	private static int read(InputStream is) throws IOException {
		int b = is.read();

		if (b == -1)
			throw new IOException("InputStream closed");
		else
			return b;
	}
}
