/*
 * Represents a timetable note with an id, a text and a type byte. It can be built from a Parcel, a
 * ByteArrayInput, a ProtocolBufferInput or plain values, and it travels between Android components
 * as a Parcelable. getText returns the raw text for TYPE_TEXT and TYPE_DAY; for other types it
 * asks the application to resolve a string and falls back to the raw text. getNoteDesc prefixes
 * that text with the id in parentheses.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class Note implements Serializable, Parcelable
{
	private static final long serialVersionUID = -5058413295735179138L;
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>()
	{
		public Note createFromParcel(Parcel in)
		{
			return new Note(in);
		}

		public Note[] newArray(int size)
		{
			return new Note[size];
		}
	};

	public static final byte KEY_ID = 1;
	public static final byte KEY_TEXT = 2;
	public static final byte KEY_TYPE = 3;
	public static final byte KEY_DISPLAY = 4;
	
	public static final byte TYPE_NO_BOARDINGS_AVAILABLE = 1;
	public static final byte TYPE_MUST_PHONE_BOARDINGS = 2;
	public static final byte TYPE_MUST_COORDINATE_DRIVER_BOARDINGS = 3;
	
	public static final byte TYPE_NO_DROP_OFF_AVAILABLE = 17;
	public static final byte TYPE_MUST_PHONE_DROP_OFF = 18;
	public static final byte TYPE_MUST_COORDINATE_DRIVER_DROP_OFF = 19;
	
	public static final byte TYPE_LOW_FLOOR = 32;
	public static final byte TYPE_REQUEST_STOP = 33;
	
	/**
	 * Day note; its text value is shown as is
	 */
	public static final byte TYPE_DAY = -1;
	
	/**
	 * If the type is TYPE_TEXT the text value should be shown to the client
	 */
	public static final byte TYPE_TEXT = 0;
	
	public byte type;
	public String text;
	public String id;

	public Note()
	{
	}

	/**
	 * Reads id, text and type in the same order writeToParcel writes them, so changing one side
	 * requires changing the other.
	 */
	public Note(Parcel in)
	{
		id = in.readString(); //id
		text = in.readString(); //Text
		type = in.readByte(); //Type
	}

	public Note(String id, String text)
	{
		this(id, text, TYPE_TEXT);
	}

	public Note(String id, String text, byte type)
	{
		this.id = id;
		this.text = text;
		this.type = type;
	}

	/**
	 * This byte format carries no type, so type stays 0, which equals TYPE_TEXT.
	 */
	public Note(ByteArrayInput bai)
	{
		id = bai.readString();
		text = bai.readString();
	}

	public Note(ProtocolBufferInput pbi)
	{
		id = pbi.getString(KEY_ID);
		text = pbi.getString(KEY_TEXT);
		// A missing type field defaults to TYPE_TEXT, and the int is narrowed to a byte.
		type = (byte) pbi.getInt32(KEY_TYPE, TYPE_TEXT);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Note)
		{
			// Only the id is compared; text and type are ignored, and two null ids count as equal.
			return id == null ? ((Note) obj).id == null : id.equals(((Note) obj).id);
		}
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getText()
	{
		if (type == TYPE_TEXT || type == TYPE_DAY)
		{
			return text;
		}
		// Passes 17 and the type to resolveString; a null result falls back to the raw text.
		String result = MobiTimeApplication.instance.resolveString(17, type);
		if (result != null)
		{
			return result;
		}
		return text;
	}

	public String getNoteDesc()
	{
		// Example: id "A" and text "x" give "(A)  x"; with both null the result is an empty
		// string.
		StringBuffer sb = new StringBuffer();
		if (id != null)
		{
			sb.append('(').append(id).append(')');
		}
		String result = getText();
		if (result != null)
		{
			sb.append("  ").append(result);
		}

		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id); //ID
		dest.writeString(text); //Text
		dest.writeByte(type); //The type of the note
	}
}
