/*
 * Decodes a speed value, defaulting to 0, and optional text from a protocol buffer message, and
 * renders them as "speed=… text=…", leaving out the text part when text is null.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import se.obvonia.util.ProtocolBufferInput;

public class SpeedTextDescription {
	public static final int KEY_SPEED = 1;
	public static final int KEY_TEXT = 2;

	public int speed;
	public String text;

	public SpeedTextDescription(ProtocolBufferInput ti)
	{
		speed = ti.getInt32(KEY_SPEED, 0);
		text = ti.getString(KEY_TEXT);
	}
	
	public String toString()
	{
		StringBuilder r = new StringBuilder();
		r.append("speed="); r.append(speed);
		if(text != null)
		{
			r.append(" text="); r.append(text);
		}
		return r.toString();
	}
}
