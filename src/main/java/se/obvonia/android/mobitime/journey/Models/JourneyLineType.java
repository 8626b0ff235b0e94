/*
 * Holds one line-type entry: a single-bit mask, a display name and an enabled flag. It is read
 * from a ByteArrayInput, copied by clone and carried across Android components as a Parcelable.
 * writeToParcel writes mask, enabled and name, and the Parcel constructor reads them back in that
 * same order.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.os.Parcel;
import android.os.Parcelable;

import se.obvonia.util.ByteArrayInput;

public class JourneyLineType implements Cloneable, Parcelable
{
	public int mask;
	public boolean enabled;
	public String name;

	public JourneyLineType(){}
	
	public JourneyLineType(Parcel in)
	{
		mask=in.readInt();
		enabled=in.readByte()!=0;
		name=in.readString();
	}
	
	public static final Creator<JourneyLineType> CREATOR=new Creator<JourneyLineType>(){
		@Override
		public JourneyLineType createFromParcel(Parcel source){
			return new JourneyLineType(source);
		}
		@Override
		public JourneyLineType[] newArray(int size){
			return new JourneyLineType[size];
		}
	};

	public JourneyLineType(ByteArrayInput input)
	{
		// The packed number is a bit position, so 3 gives the mask 8 and masks of different types
		// can be OR-ed together.
		mask = 1 << input.readUPacked();
		name = input.readString();
		enabled = input.readBoolean();
	}

	@Override
	public JourneyLineType clone()
	{
		JourneyLineType clone = new JourneyLineType();
		clone.enabled = enabled;
		clone.mask = mask;
		// Needs a non-null name, because the clone copies it into a new String.
		clone.name = new String(name);
		return clone;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mask);
		dest.writeByte((byte)(enabled ? 1 : 0));
		dest.writeString(name);
	}
}
