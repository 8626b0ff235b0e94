/*
 * Describes the device as a unit record for protocol buffer messages: the device model name plus a
 * device id made by hex-decoding the Android ID and passing it through XUtils.SHA1Encode. A lazily
 * created singleton holds the local device's values, and the static WriteUnit methods serialize
 * that singleton, while the public constructors build units from a given name or from a received
 * buffer. Every writer emits the device id only when present, then the platform, then the name.
 */
package se.obvonia.android.mobitime.Useraccount.Models;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.Serializable;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class Unit implements Serializable {
	/**
	 * Written as a long under KEY_PLATFORM_ID by every writer, whatever unit is being sent.
	 */
	public static final int PLATFORM_ANDROID = 2;
	public static final int KEY_NAME = 3;
	public static final int KEY_DEVICE_ID = 40;
	public static final int KEY_PLATFORM_ID = 140;
	
	public String unitname;
	public byte[] deviceid;

	private static Unit instance;

	/**
	 * Needs MobiTimeApplication.instance to be set; any exception in the id steps is printed and
	 * leaves deviceid null, so writers then skip the KEY_DEVICE_ID field.
	 */
	private Unit() {
		unitname = Build.MODEL;
		try {
			Context appContext = MobiTimeApplication.instance;
			StringBuilder sb = new StringBuilder();

			String hexString = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// Pad to an even number of hex digits before decoding
			if (hexString.length() % 2 != 0) {
				// For example a 15-digit id becomes 16 digits with a leading zero, which decodes
				// to 8 bytes.
				sb.append('0'); 
			}
			sb.append(hexString);
			byte[] input = StringUtils.hexDecode(sb.toString());
			deviceid = XUtils.SHA1Encode(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Unit(String unitname) {
		this.unitname = unitname;
	}

	public static Unit getInstance() {
		if (instance==null) {
			// The second null test inside the lock stops two threads that both saw null from each
			// constructing a unit.
			synchronized (Unit.class) {
				if (instance==null) {
					instance = new Unit();
				}
			}
		}
		return instance;
	}


	/**
	 * Reads only the name and device id; the platform key is not read back.
	 */
	public Unit(ProtocolBufferInput buffer) {
		unitname = buffer.getString(KEY_NAME);
		deviceid = buffer.getByteArray(KEY_DEVICE_ID);
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		if (deviceid != null) {
			pbo.write(KEY_DEVICE_ID, deviceid);
		}
		pbo.write(KEY_PLATFORM_ID, (long) PLATFORM_ANDROID);
		pbo.write(KEY_NAME, unitname);
		return pbo;
	}

	/**
	 * Static option to write directly to an outer ProtocolBuffer
	 * @param key
	 * @param outerBuffer
	 */
	public static void WriteUnit(int key, ProtocolBufferOutput outerBuffer) {
		// Serializes the singleton into a fresh buffer, then nests that buffer under key in the
		// outer one.
		ProtocolBufferOutput unitOutput = new ProtocolBufferOutput();
		WriteUnit(unitOutput);
		outerBuffer.write(key, unitOutput);
	}

	/**
	 * Writes straight into pbo with the same keys and order as getProtocolBufferOutput; calling
	 * getInstance here creates the singleton on first use.
	 */
	public static void WriteUnit(ProtocolBufferOutput pbo) {
		Unit unit = getInstance();
		if (unit.deviceid != null) {
			pbo.write(KEY_DEVICE_ID, unit.deviceid);
		}
		pbo.write(KEY_PLATFORM_ID, (long) PLATFORM_ANDROID);
		pbo.write(KEY_NAME, unit.unitname);
	}


}
