/*
 * Describes a stop area or point for journey results. It can be decoded from protocol-buffer
 * fields keyed by the KEY_ constants, or from a shorter ByteArrayInput format that carries only a
 * name and an optional stop point. Two instances count as equal when their name, stop point and id
 * match, and equals and hashCode use the same three fields.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.journey.Coordinate;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class JourneyStopArea
    implements Serializable
{
  private static final long serialVersionUID = -8785860192961416388L;

  private static final int KEY_ID = 1;
  private static final int KEY_POINT = 2;
  private static final int KEY_REGION_ID = 3;
  private static final int KEY_TYPE = 4;
  private static final int KEY_PRIO = 5;
  private static final int KEY_ZONE_ID = 6;
  private static final int KEY_NAME = 7;
  private static final int KEY_COORDINATE = 8;
  private static final int KEY_POINT_NAME = 9;

  /**
   * Type values; TYPE_SAID is the default when the protocol-buffer input has no type field.
   */
  public static final byte TYPE_SID = 0;
  public static final byte TYPE_SAID = 1;
  public static final byte TYPE_AID = 2;
  public static final byte TYPE_POI = 3;

  public String id;
  public String stoppoint;
  public int region_id;
  public int type;
  public int prio;
  public int zone_id;
  public String name;
  public Coordinate coordinate;
  public String point_name;

  public GeoPoint getLocation()
  {
    // Without a coordinate the location falls back to latitude 0 and longitude 0, so callers
    // cannot tell a missing position apart from a real point at 0,0.
    if(coordinate != null)
    {
      return new GeoPoint(coordinate.latitude, coordinate.longitude);
    }
    return new GeoPoint(0.0, 0.0);
  }

  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return true;

    if(!(o instanceof JourneyStopArea))
      return false;

    JourneyStopArea jsa = (JourneyStopArea) o;

    return (XUtils.equals(name, jsa.name))
        && (XUtils.equals(stoppoint, jsa.stoppoint))
        && (XUtils.equals(id, jsa.id));
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, combined with the usual multiply-by-31 scheme, with a
    // null field counted as 0.
    int result = (name != null) ? name.hashCode() : 0;
    result = 31 * result + ((stoppoint != null) ? stoppoint.hashCode() : 0);
    result = 31 * result + ((id != null) ? id.hashCode() : 0);
    return result;
  }

  public JourneyStopArea()
  {
  }

  public JourneyStopArea(ProtocolBufferInput pbi)
  {
    // Fields absent from the input take these defaults: null for strings, and -1 for region,
    // priority and zone.
    id = pbi.getString(KEY_ID, null);
    stoppoint = pbi.getString(KEY_POINT, null);
    region_id = pbi.getInt32(KEY_REGION_ID, -1);
    type = pbi.getInt32(KEY_TYPE, TYPE_SAID);
    prio = pbi.getInt32(KEY_PRIO, -1);
    zone_id = pbi.getInt32(KEY_ZONE_ID, -1);
    name = pbi.getString(KEY_NAME, null);
    point_name = pbi.getString(KEY_POINT_NAME, null);
    {
      // The coordinate is a nested message; when it is absent, coordinate stays null and
      // getLocation returns 0,0.
      ProtocolBufferInput pbiSub = pbi.getProtocolBufferInput(KEY_COORDINATE);
      if(pbiSub != null)
      {
        coordinate = new Coordinate(pbiSub);
      }
    }
  }

  public JourneyStopArea(ByteArrayInput bai)
  {
    // The first string is skipped
    bai.readString();
    // In this format only the name is required, and the stop point is read only if bytes remain;
    // id, region and coordinate stay unset.
    name = bai.readString();
    if(bai.remaining() > 0)
      stoppoint = bai.readString();
  }

}
