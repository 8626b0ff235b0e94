/*
 * Reads whole streams into memory, with an optional size cap, and gzip-compresses or expands byte
 * arrays. Every stream-reading path ends in one of the two copy loops. Those loops close the input
 * stream on success and on failure.
 */
package se.obvonia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IOUtils {
	public static byte[] readByteArray(InputStream is) throws IOException {
		return readByteArrayOutputStream(is).toByteArray();
	}

	public static ByteArrayOutputStream readByteArrayOutputStream(InputStream is)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(is, output);

		return output;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. The finally block closes the input even if
	 * a write throws, but the output is left open for the caller.
	 */
	public static void copy(InputStream is, OutputStream output)
			throws IOException {
		try {
			byte[] buf = new byte[4096];
			int read;
			while ((read = is.read(buf)) != -1)
				output.write(buf, 0, read);
		} finally {
			is.close();
		}
	}

	public static byte[] readByteArray(InputStream is, int max)
			throws IOException {
		return readByteArrayOutputStream(is, max).toByteArray();

	}

	public static ByteArrayOutputStream readByteArrayOutputStream(
			InputStream is, int max) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(is, output, max);

		return output;
	}

	public static void copy(InputStream is, OutputStream output, int max)
			throws IOException {
		try {
			byte[] buf = new byte[4096];
			int read;
			// The running total is a long so it cannot overflow. Once it passes max, an
			// IllegalArgumentException is thrown; the chunk that crossed the limit is not written,
			// but earlier chunks already are. With max 5000 and two full 4096-byte reads, the
			// second read makes sum 8192 and throws.
			long sum = 0;

			while ((read = is.read(buf)) != -1) {
				sum += read;

				if (sum <= max) {
					output.write(buf, 0, read);
				} else {
					throw new IllegalArgumentException(
							"Invalid InputStream. Larger than " + max);
				}
			}
		} finally {
			is.close();
		}
	}

	public static byte[] clone(byte[] haystack) {
		byte[] data = new byte[haystack.length];
		System.arraycopy(haystack, 0, data, 0, haystack.length);
		return data;
	}

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);

		gz.write(data);
		// finish writes the gzip trailer into out without closing it, so toByteArray then holds
		// the complete compressed stream.
		gz.finish();

		return out.toByteArray();
	}

	public static byte[] uncompress(byte[] data) throws IOException {
		return readByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
	}

	public static int read(InputStream is) throws IOException {
		int b = is.read();

		// End of stream becomes an EOFException, so callers can treat the result as a plain byte
		// from 0 to 255.
		if (b == -1)
			throw new EOFException("InputStream closed");
		else
			return b;
	}

	private IOUtils() {
	}
}
