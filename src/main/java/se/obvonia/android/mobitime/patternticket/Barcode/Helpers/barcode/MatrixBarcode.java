/*
 * Holds an encoded 2D barcode as its size, quiet zone and a packed bit array, and can round-trip
 * through a ProtocolBufferOutput/ProtocolBufferInput message keyed 1–4. The bits hold width*height
 * modules row by row, eight per byte with the lowest bit first and no padding between rows.
 * getBooleanMatrix and toString unpack them, and the drawer reads the same layout.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode;

import java.io.Serializable;

import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class MatrixBarcode implements Serializable {
	protected static final Logger logger = new Logger("MatrixBarcode");
	
	public static final int KEY_WIDTH = 1;
	public static final int KEY_HEIGHT = 2;
	public static final int KEY_QUIET_ZONE_SIZE = 3;
	public static final int KEY_BITS = 4;



	public int width;
	public int height;
	public int quietZoneSize;
	/**
	 * Length must be ceil(width*height/8); a shorter array makes unpacking fail with an index
	 * error.
	 */
	public byte[] bits;

	public MatrixBarcode() {
		//Empty shell
	}

	public MatrixBarcode(ProtocolBufferInput pbi) {
		width = pbi.getInt32(KEY_WIDTH);
		height = pbi.getInt32(KEY_HEIGHT);
		quietZoneSize = pbi.getInt32(KEY_QUIET_ZONE_SIZE);
		bits = pbi.getByteArray(KEY_BITS);
	}

	/**
	 * returns a message with the fields read by the ProtocolBufferInput constructor
	 */
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.write(KEY_WIDTH, this.width);
		pbo.write(KEY_HEIGHT, this.height);
		pbo.write(KEY_QUIET_ZONE_SIZE, this.quietZoneSize);
		pbo.write(KEY_BITS, this.bits);
		return pbo;
	}

	public boolean[][] getBooleanMatrix() {
		int encSize_w = width;
		int encSize_h = height;
		
		boolean[][] ret = new boolean[encSize_h][encSize_w];
		
		int arrayIndex = 0;
		byte mask = 1;
		for (int y = 0; y < encSize_h; y++) {
			for (int x = 0; x < encSize_w; x++) {
				// The result is indexed [y][x], rows first.
				if ((bits[arrayIndex] & mask) != 0) {
					ret[y][x] = true;
				}
				if (mask == -128) {
					arrayIndex++;
					mask = 1;
				} else {
					mask <<= 1;
				}
			}
		}
		
		return ret;
	}
	
	@SuppressWarnings("boxing")
	@Override
	public String toString() {
		boolean[][] bm = getBooleanMatrix();
		int encSize_w = width;
		int encSize_h = height;
		StringBuffer sb = new StringBuffer(encSize_w * 2 * encSize_h + 20 + 2);
		sb.append("width=").append(encSize_w).append(" height=").append(encSize_h).append('\n');
		for (int y = 0; y < encSize_h; y++) {
			for (int x = 0; x < encSize_w; x++) {
				if (bm[y][x]) {
					// Dark modules print as '8' and light ones as blank, two chars per module so
					// the text grid looks near square in a fixed-width font.
					sb.append(' ').append('8');
				} else {
					sb.append(' ').append(' ');
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
