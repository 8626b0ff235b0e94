/*
 * Holds the departure and arrival real-time values of a journey, each as an integer type plus a
 * time string. Instances can be read from a ByteArrayInput stream, or passed between Android
 * components as a Parcel through CREATOR.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;

public class JourneyRealTime
    implements Serializable, Parcelable
{
  private static final long serialVersionUID = -2329568630894357262L;
  public int deptype;
  public String deptime;
  public int arrtype;
  public String arrtime;

  /**
   * Reads the fields in the same order that writeToParcel writes them.
   */
  public JourneyRealTime(Parcel in)
  {
    deptype = in.readInt();
    deptime = in.readString();
    arrtype = in.readInt();
    arrtime = in.readString();
  }

  public JourneyRealTime(ByteArrayInput bai)
  {
    deptype = bai.readUPacked();
    deptime = bai.readString();
    // The arrival part is optional in the stream; when it is missing, arrtype stays 0 and arrtime
    // stays null.
    if(bai.remaining() > 0)
    {
      arrtype = bai.readUPacked();
      arrtime = bai.readString();
    }
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(deptype);
    dest.writeString(deptime);
    dest.writeInt(arrtype);
    dest.writeString(arrtime);
  }

  public static final Parcelable.Creator<JourneyRealTime> CREATOR = new Parcelable.Creator<JourneyRealTime>()
  {
    public JourneyRealTime createFromParcel(Parcel in)
    {
      return new JourneyRealTime(in);
    }

    public JourneyRealTime[] newArray(int size)
    {
      return new JourneyRealTime[size];
    }
  };

}
