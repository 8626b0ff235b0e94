/*
 * A position decoded from a protocol-buffer message as a longitude and latitude pair, each read as
 * a double from keys 6 and 7.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;

public class Coordinate implements Serializable {
	public static final byte TYPE_RT90 = 0;
	public static final byte TYPE_WGS84 = 1;

	private static final int KEY_RT90 = 1;
	private static final int KEY_WGS84 = 2;
	private static final int KEY_HEIGHT = 3;
	private static final int KEY_RT90X = 5;
	private static final int KEY_RT90Y = 4;
	private static final int KEY_LONGITUDE = 6;
	private static final int KEY_LATITUDE = 7;

	public double longitude;
	public double latitude;

	public Coordinate(ProtocolBufferInput pbi)  {
		longitude = pbi.getDouble(KEY_LONGITUDE);
		latitude = pbi.getDouble(KEY_LATITUDE);
	}
}
