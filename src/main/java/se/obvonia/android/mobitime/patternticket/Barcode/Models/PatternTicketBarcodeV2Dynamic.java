/*
 * Holds a barcode's dynamic values (time in milliseconds, location in degrees times 10^7, device
 * ID bytes) and writes the ones a PatternTicketBarcodeConfig mask selects into a protocol buffer
 * message. Each value has an unset sentinel, and a value is written only when its mask bit is on
 * and the value is set.
 */
package se.obvonia.android.mobitime.patternticket.Barcode.Models;

import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Barcode version 2 dynamic data message.
 * 
 *  {1:<time>}         // UTC, Unix time seconds.
 *  {2:<longitude>}    // Longitude in units of 1/10 000 000 degree. Fixed 32 bit.
 *  {2:<latitude>}     // Latitude in units of 1/10 000 000 degree. Fixed 32 bit.
 *  {3:<device id>}    // Device ID bytes.
 */
public class PatternTicketBarcodeV2Dynamic {
	/**
	 * Integer.MIN_VALUE is the unset marker; getProtocolBufferOutput and toString compare against
	 * Integer.MIN_VALUE directly, so changing this constant alone would desynchronize them.
	 */
	public static final int COORDINATE_NOT_SET = Integer.MIN_VALUE;

	public static final int TIME_NOT_SET = -1;

	public static final int RESOLUTION_COORDINATE_E7 = 10000000;
	
	public static final int KEY_TIME = 1;

	public static final int KEY_LOCATION = 2;

	public static final int KEY_DEVICE_ID = 3;

	/**
	 * Time, Unix time, milliseconds.
	 */
	public long time = TIME_NOT_SET;
	
	/**
	 * Longitude in degrees * 10000000
	 */
	public int longitudeE7 = COORDINATE_NOT_SET;

	/**
	 * Latitude in degrees * 10000000
	 */
	public int latitudeE7 = COORDINATE_NOT_SET;
	
	public byte[] deviceId;

	public ProtocolBufferOutput getProtocolBufferOutput(int contentsMask){
		ProtocolBufferOutput out = new ProtocolBufferOutput();
		
		if ((contentsMask & PatternTicketBarcodeConfig.TYPE_MASK_TIME) != 0 
				&& this.time != TIME_NOT_SET) {
			// Stored milliseconds are truncated to whole seconds for the message, e.g. 1500 ms is
			// written as 1.
			out.write(KEY_TIME, this.time / 1000);
		}
		
		if ((contentsMask & PatternTicketBarcodeConfig.TYPE_MASK_LOCATION) != 0 
				&& (this.longitudeE7 != Integer.MIN_VALUE 
						&& this.latitudeE7 != Integer.MIN_VALUE)) {
			// Both coordinates share KEY_LOCATION, so readers rely on the order: longitude first,
			// then latitude.
			out.writeFixed(KEY_LOCATION, this.longitudeE7);
			out.writeFixed(KEY_LOCATION, this.latitudeE7);
		}
		
		if ((contentsMask & PatternTicketBarcodeConfig.TYPE_MASK_DEVICE_ID) != 0 
				&& this.deviceId != null) {
			out.write(KEY_DEVICE_ID, this.deviceId);
		}
		
		return out;
	}
	
	/**
	 * @param longitude
	 * @param latitude
	 */
	public void setLocation(double longitude, double latitude) {
		// Rounds rather than truncates, e.g. 18.0686 degrees becomes 180686000; the ±180 degree
		// range (1.8e9) still fits in an int.
		this.longitudeE7 = (int)Math.round(longitude * RESOLUTION_COORDINATE_E7);
		this.latitudeE7 = (int)Math.round(latitude * RESOLUTION_COORDINATE_E7);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		if (this.time != TIME_NOT_SET) 
			sb.append("time=").append(StringUtils.dateToText(this.time, 1422)).append(' ');
		if (this.longitudeE7 != Integer.MIN_VALUE 
				&& this.latitudeE7 != Integer.MIN_VALUE) 
			sb.append("location=").append(this.longitudeE7).append(',').append(this.latitudeE7).append(' ');
		if (this.deviceId != null)
			sb.append("deviceId=").append(StringUtils.hexEncode(this.deviceId));
		sb.append('}');
		return sb.toString();
	}
}
