/*
 * Holds one transit vehicle's trip data and live state, merged incrementally from protocol-buffer
 * messages by read. Each message field is either an absolute value or a diff added to the value
 * already stored, so messages must be applied in order on the same object. Lateness is kept in
 * milliseconds and position in micro-degrees, and each complete position is appended to coords.
 * The lateness helpers classify and render that state. getNodeRealtime estimates times at trip
 * nodes by adding lateness to scheduled times.
 */
package se.obvonia.android.mobitime.stoparea.Models;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.RingBuffer;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class Vehicle implements Serializable {

  /**
   * Scale factors between integer coordinate units; RESOLUTION_COORDINATE is ten times
   * RESOLUTION_GEOPOINT, matching the 10f ratio.
   */
  public static final float RESOLUTION_COORDINATE_GEOPOINT = 10f;
  public static final int RESOLUTION_GEOPOINT = 1000000;
  public static final int RESOLUTION_COORDINATE = 10 * 1000000;

  /**
   * Diff keys 0 to 5 carry signed changes that read adds to the stored value; their absolute
   * counterparts are keys 16 to 21.
   */
  public static final int KEY_TIME_DIFF = 0;
  public static final int KEY_LATENESS_DIFF = 1;
  public static final int KEY_LATITUDE_DIFF = 2;
  public static final int KEY_LONGITUDE_DIFF = 3;
  public static final int KEY_COURSE_DIFF = 4;
  public static final int KEY_SPEED_DIFF = 5;

  /**
   * Each repeated sub-message may give its own index in field 1; without it, the index after the
   * previous one is used.
   */
  public static final int KEY_NODE = 7; // <TripNode>. More than one of field.

  public static final int KEY_TIME = 16; // fixed64.
  public static final int KEY_LATENESS = 17; // fixed32.
  public static final int KEY_LATITUDE = 18; // fixed32.
  public static final int KEY_LONGITUDE = 19; // fixed32.
  public static final int KEY_COURSE = 20; // SInt32.
  public static final int KEY_SPEED = 21; // SInt32.
  public static final int KEY_TARGET_NODE_INDEX = 23;
  public static final int KEY_LABEL = 32;
  public static final int KEY_LINE_NAME = 33;
  public static final int KEY_LINE_TOWARDS = 34;
  public static final int KEY_DEPTIME = 35;
  public static final int KEY_MAP_ROUTE_ID = 36;
  public static final int KEY_COLORS = 37;
  public static final int KEY_VEHICLE_ID = 38;

  public static final int SPEED_NOT_SET = -1;
  public static final int COURSE_NOT_SET = -1;
  public static final int TIME_NOT_SET = 0;

  /**
   * read stores an absolute Integer.MIN_VALUE unscaled, so it keeps meaning "not set"; the
   * lateness helpers then return null, Integer.MIN_VALUE or white.
   */
  public static final int LATENESS_NOT_SET = Integer.MIN_VALUE;

  // This vehicle is on time.
  public static final int LATENESS_TYPE_NONE = 0;

  // This vehicle has already passed the selected node.
  public static final int LATENESS_TYPE_PASSED = 1;

  // This vehicle will be a tad early || late.
  public static final int LATENESS_TYPE_NON_CRITICAL = 2;

  // This vehicle will be really early || late.
  public static final int LATENESS_TYPE_CRITICAL = 3;

  /**
   * Used by getLatness; any other byte value falls back to integer division, which truncates
   * toward zero.
   */
  public final static byte MINUTE_ROUNDING_TYPE_FLOOR = 0;
  public final static byte MINUTE_ROUNDING_TYPE_ROUND = 1;
  public final static byte MINUTE_ROUNDING_TYPE_CEIL = 2;

  // Predefined colors.
  public static final int COLOR_BACKGROUND = 1;
  public static final int COLOR_TEXT = 2;
  public static final int COLOR_ARROW_BORDER = 3;
  public static final int COLOR_ARROW = 4;
  public static final int COLOR_TAIL = 7;
  public static final int COLOR_JMP = 10;

  /**
   * Indexed by the COLOR_* constants. Treat it as read-only: every new Vehicle's colors field
   * refers to this same array.
   */
  public static final int COLORS_DEFAULT[] = // 12 entries.
      new int[]{0x00000000, // 0
                0xA0FFFFFF, // 1 Background. ARGB.
                0xFF000000, // 2 Text.
                0x00000000, // 3 Arrow border.
                0xFFCC0000, // 4 Arrow.
                0x00000000, // 5 (unused).
                0x00000000, // 6 (unused).
                0xA0C74EC7, // 7 Tail.
                0x00000000, // 8 (unused).
                0x00000000, // 9 (unused).
                0x800097CC, // 10 Journey movement point.
                0x00000000, // 11 (unused).
      };

  protected static final String DEPARTURE_FORMAT = " %s %-30s %-5s  %-10s  %s  %4s  %-10s";
  private static final long serialVersionUID = 3476063311352235483L;

  // Static fields
  public int id;
  /**
   * Replaced only when a message carries the field; an absent field keeps the old value.
   */
  public String label;
  public String lineName;
  public String lineTowards;
  public String deptime;
  public int mapRouteId = -1;
  public int[] colors = COLORS_DEFAULT;
  /**
   * Allocated once, sized by the first message that carries nodes; later messages never resize it.
   */
  public StopAreaPassage[] nodes;

  // Dynamic fields.
  public short course = COURSE_NOT_SET;
  public short speed = SPEED_NOT_SET;
  /**
   * Milliseconds; the message carries seconds and read multiplies them by 1000.
   */
  public long time = TIME_NOT_SET;
  /**
   * Milliseconds, or LATENESS_NOT_SET; the message carries seconds.
   */
  public int lateness = LATENESS_NOT_SET;
  public int targetNodeIndex = -1; // Index in nodes of the node this vehicle is traveling towards.
  /**
   * Gets one entry for each read that yields both a latitude and a longitude.
   */
  public RingBuffer<LatLng> coords = new RingBuffer<LatLng>(8);

  // Cumulated fields.
  private int latitudeE6;
  private int longitudeE6;

  private Logger logger;

  public Vehicle(int id) {
    this.id = id;
    logger = new Logger("Vehicle" + id);
  }

  /**
   * Shallow copy: colors, nodes, coords and logger are shared with the original, so filling nodes
   * or adding coords through one object shows in the other.
   */
  public Vehicle copy() {
    Vehicle v = new Vehicle(this.id);
    v.course = course;
    v.speed = speed;
    v.time = time;
    v.lateness = lateness;
    v.mapRouteId = mapRouteId;
    v.label = label;
    v.lineName = lineName;
    v.lineTowards = lineTowards;
    v.deptime = deptime;
    v.colors = colors;
    v.nodes = nodes;
    v.targetNodeIndex = targetNodeIndex;
    v.coords = coords;
    v.latitudeE6 = latitudeE6;
    v.longitudeE6 = longitudeE6;
    v.logger = logger;
    return v;
  }

  /**
   * Any exception during the lookup yields null instead of propagating.
   */
  public GeoPoint getCoordinate(int idx) {
    try {
      LatLng latLng = coords.get(idx);
      return new GeoPoint(latLng.latitude, latLng.longitude);
    } catch (Exception e) {
      return null;
    }
  }

  public GeoPoint getLastCoordinate() {
    try {
      LatLng latLng = coords.get(coords.size()-1);
      return new GeoPoint(latLng.latitude, latLng.longitude);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns true if any field except mapRouteId was present. Static fields and nodes are read
   * before the dynamic fields.
   */
  public boolean read(ProtocolBufferInput pbInput) {

    boolean updated = false;

    // Static fields.

    java.lang.String label = pbInput.getString(KEY_LABEL);
    if (label != null) {
      this.label = label;
      updated = true;
    }

    java.lang.String lineName = pbInput.getString(KEY_LINE_NAME);
    if (lineName != null) {
      this.lineName = lineName;
      updated = true;
    }

    java.lang.String lineTowards = pbInput.getString(KEY_LINE_TOWARDS);
    if (lineTowards != null) {
      this.lineTowards = lineTowards;
      updated = true;
    }
    java.lang.String deptime = pbInput.getString(KEY_DEPTIME);
    if (deptime != null) {
      this.deptime = deptime;
      updated = true;
    }

    ByteArrayInput colorByteArrayInput = pbInput.getByteArrayInput(KEY_COLORS);
    if (colorByteArrayInput != null) {
      colors = XUtils.readColors(colorByteArrayInput, colors);
      updated = true;
    }
    // Integer.MIN_VALUE marks an absent field, so that value itself can never be transmitted.
    int targetNodeIndex = pbInput.getInt32(KEY_TARGET_NODE_INDEX, Integer.MIN_VALUE);
    if (targetNodeIndex != Integer.MIN_VALUE) {
      this.targetNodeIndex = targetNodeIndex;
      updated = true;
    }

    // TripNode.
    ProtocolBufferInput[] nodes = pbInput.getProtocolBufferInputArray(KEY_NODE);
    if (nodes != null) {
      if (this.nodes == null) {
        this.nodes = new StopAreaPassage[nodes.length];
      }
      int nodeIdx = 0;
      long previousDepTime = 0;
      for (int i = 0; i < nodes.length; i++, nodeIdx++) {
        // Field 1 holds an explicit node index; otherwise the next index is used.
        nodeIdx = nodes[i].getInt32(1, nodeIdx);
        // Indexes outside the array allocated by the first node message are skipped.
        if (nodeIdx < 0 || nodeIdx >= this.nodes.length) {
          continue;
        }

        StopAreaPassage node = this.nodes[nodeIdx];
        if (node == null) {
          node = new StopAreaPassage();
          this.nodes[nodeIdx] = node;
        }

        // Passes the departure time of the last node processed in this message, or 0 for the
        // first.
        updated |= node.read(previousDepTime, nodes[i]);
        previousDepTime = node.depTime != null ? node.depTime.getTimeMS() : previousDepTime;
      }
    }

    // Dynamic fields.

    int latitude = pbInput.getSInt32(KEY_LATITUDE_DIFF, Integer.MIN_VALUE);
    if (latitude != Integer.MIN_VALUE) {

      latitude = latitudeE6 + latitude;
    } else {
      latitude = pbInput.getFixedInt32(KEY_LATITUDE, Integer.MIN_VALUE);
    }
    int longitude = pbInput.getSInt32(KEY_LONGITUDE_DIFF, Integer.MIN_VALUE);
    if (longitude != Integer.MIN_VALUE) {
      longitude = longitudeE6 + longitude;
    } else {
      longitude = pbInput.getFixedInt32(KEY_LONGITUDE, Integer.MIN_VALUE);
    }
    // A message carrying only one axis changes neither the stored position nor coords, and its
    // diff is dropped.
    if (latitude != Integer.MIN_VALUE && longitude != Integer.MIN_VALUE) {
      latitudeE6 = latitude;
      longitudeE6 = longitude;

      coords.add(new LatLng(latitude / 1000000.0, longitude / 1000000.0));

      updated = true;
    }

    int course = pbInput.getSInt32(KEY_COURSE_DIFF, Integer.MIN_VALUE);
    if (course != Integer.MIN_VALUE) {

      // The diff is added to the stored course and the sum is truncated to short.
      course = this.course + course;
    } else {
      course = pbInput.getSInt32(KEY_COURSE, Integer.MIN_VALUE);
    }
    if (course != Integer.MIN_VALUE) {
      this.course = (short) course;
      updated = true;
    }

    int speed = pbInput.getSInt32(KEY_SPEED_DIFF, Integer.MIN_VALUE);
    if (speed != Integer.MIN_VALUE) {

      speed = this.speed + speed;
    } else {
      speed = pbInput.getSInt32(KEY_SPEED, Integer.MIN_VALUE);
    }
    if (speed != Integer.MIN_VALUE) {
      this.speed = (short) speed;
      updated = true;
    }
    long time = pbInput.getSInt64(KEY_TIME_DIFF, Long.MIN_VALUE);
    if (time != Long.MIN_VALUE) {

      // The diff is in seconds and is added to stored milliseconds: time 1000000000 with diff 5
      // gives 1000005000.
      time = this.time + time * 1000L;
    } else {
      time = pbInput.getFixedInt64(KEY_TIME, Long.MIN_VALUE);
      if (time != Long.MIN_VALUE) {
        time *= 1000L;
      }
    }
    if (time != Long.MIN_VALUE) {
      this.time = time;
      updated = true;
    }
    // Integer.MAX_VALUE marks an absent field, because Integer.MIN_VALUE is a valid absolute value
    // meaning "not set".
    int lateness = pbInput.getSInt32(KEY_LATENESS_DIFF, Integer.MAX_VALUE);
    if (lateness != Integer.MAX_VALUE) {

      // Converts to seconds, adds, and scales back: 120000 ms with diff -30 gives 90, stored as
      // 90000 ms.
      lateness = this.lateness / 1000 + lateness;
    } else {
      lateness = pbInput.getFixedInt32(KEY_LATENESS, Integer.MAX_VALUE);
    }

    if (lateness != Integer.MAX_VALUE) {
      this.lateness = (lateness != Integer.MIN_VALUE) ? lateness * 1000 : lateness;
      updated = true;
    }

    // A route id sets nothing to mark the message as an update.
    int mapRouteId = pbInput.getInt32(KEY_MAP_ROUTE_ID, -1);
    if (mapRouteId != -1) {
      this.mapRouteId = mapRouteId;
    }

    return updated;
  }

  /**
   * Converts lateness from milliseconds to minutes. For -90000 (-1.5 minutes), CEIL gives -1,
   * ROUND -1, FLOOR -2 and the default -1.
   */
  private int getLatness(byte minutedRoundingType) {
    switch (minutedRoundingType) {
      case MINUTE_ROUNDING_TYPE_CEIL:
        return (int) Math.ceil(lateness / 60000.0);
      case MINUTE_ROUNDING_TYPE_ROUND:
        return (int) Math.round(lateness / 60000.0);
      case MINUTE_ROUNDING_TYPE_FLOOR:
        return (int) Math.floor(lateness / 60000.0);
      default:
        return lateness / 60000;
    }
  }



  /**
   * Returns null when lateness is not set, the on-time string within one minute, and otherwise a
   * prefix, a minute count and a lowercased unit. Early values are negated so the count is
   * positive: -150000 with ROUND gives -2.5, rounded to -2 and shown as 2.
   */
  public String getLatenessLabel(byte minuteRoundingType) {
    int status = getLatnessTypeForText();
    if (lateness == Integer.MIN_VALUE) return null;

    if (status == LATENESS_TYPE_NONE) {
      return MobiTimeApplication.instance.getString(R.string.tr_16_477);
    }

    if (lateness > 0) {
      int min = getLatness(minuteRoundingType);
      return MobiTimeApplication.instance.getString(R.string.tr_16_478) + " " + Integer.toString(min)
             + " " +
             MobiTimeApplication.instance.getString(R.string.tr_16_412)
                 .toLowerCase(Locale.getDefault());
    } else {
      int min = getLatness(minuteRoundingType) * -1;
      return MobiTimeApplication.instance.getString(R.string.tr_16_476) + " " + Integer.toString(min)
             + " " +
             MobiTimeApplication.instance.getString(R.string.tr_16_412).toLowerCase(Locale.getDefault());
    }
  }

  /**
   * Uses a one-minute threshold and only ever yields NONE or NON_CRITICAL: 59999 gives NONE, while
   * 60000 and -60000 give NON_CRITICAL.
   */
  private int getLatnessTypeForText() {
    if (lateness == Integer.MIN_VALUE) return Integer.MIN_VALUE;
    if (lateness >= 0) {
      if (lateness < 60000) {
        return LATENESS_TYPE_NONE;
      } else {
        return LATENESS_TYPE_NON_CRITICAL;
      }
    } else if (lateness > -60000) {
      return LATENESS_TYPE_NONE;
    } else {
      return LATENESS_TYPE_NON_CRITICAL;
    }
  }

  /**
   * Late: under 30 s is NONE, up to 300 s NON_CRITICAL, above that CRITICAL. Early: down to -30 s
   * is NONE, -30.001 s to -60 s NON_CRITICAL, below that CRITICAL.
   */
  public int getLatenessType() {
    if (lateness == Integer.MIN_VALUE) return Integer.MIN_VALUE;
    if (lateness >= 0) {
      if (lateness < 30000) {
        return LATENESS_TYPE_NONE;
      } else if (lateness > 300000) {
        return LATENESS_TYPE_CRITICAL;
      } else {
        return LATENESS_TYPE_NON_CRITICAL;
      }
    } else if (lateness >= -30000) {
      return LATENESS_TYPE_NONE;
    } else if (lateness < -60000) {
      return LATENESS_TYPE_CRITICAL;
    } else {
      return LATENESS_TYPE_NON_CRITICAL;
    }
  }

  protected static String getTimeText(ScheduledTime time) {
    return getTimeText(time.getTimeMS(), time.isApproximated());
  }

  /**
   * Wraps the formatted time in '/' when approximated and in '|' otherwise.
   */
  protected static String getTimeText(long timeMs, boolean approximated) {
    StringBuilder sb = new StringBuilder();
    sb.append(approximated ? '/' : '|');
    sb.append(StringUtils.dateToText(timeMs, 14));
    sb.append(approximated ? '/' : '|');

    return sb.toString();
  }

  /**
   * Identity is the id alone, consistent with hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof Vehicle) {
      Vehicle vehicle = (Vehicle) o;
      return vehicle.id == id;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return 31 * id;
  }

  /**
   * Uses the 30-second thresholds of getLatenessType, not the label's one-minute ones. A lateness
   * of 45000 gets 0xFFB30000 while getLatenessLabel still returns the on-time string.
   */
  public int getLatnessColor() {
    int latenesstype = getLatenessType();
    if (lateness == Integer.MIN_VALUE) {
      // No information available.
      return Color.WHITE;
    }
    if (latenesstype == LATENESS_TYPE_NONE) {
      // Normal.

      return Color.WHITE;
    }
    // Early or late.
    return 0xFFB30000;
  }

  @Override
  public String toString() {
    return "Line: " + lineName + " Towards: " + lineTowards + " Deptime:" + deptime;
  }

  /**
   * Returns the reported realtime if present. Otherwise it returns null when there is no target or
   * nodeIdx is before it, and else scans from targetNodeIndex to nodeIdx, adding lateness to the
   * scheduled time. Entries in that range must have been filled by read.
   */
  public RealTime2 getNodeRealtime(int nodeIdx, boolean arr) {
    if (nodeIdx < 0) throw new IllegalArgumentException("nodeIdx=" + nodeIdx + " < 0");
    if (nodes == null) throw new IllegalStateException("nodes == null");
    if (nodeIdx >= nodes.length) {
      throw new IllegalArgumentException(
          "nodeIdx=" + nodeIdx + " >= nodes.length=" + nodes.length);
    }
    StopAreaPassage node = nodes[nodeIdx];
    RealTime2 nodeTime = arr ? node.arrRealtime : node.depRealtime;
    if (nodeTime != null) {
      return nodeTime;
    }

    // No target node known.
    if (targetNodeIndex == -1) {
      return null;
    }

    // Target passed => no approximation possible.
    if (nodeIdx < targetNodeIndex) {
      return null;
    }

    long lateness = this.lateness;
    boolean earlinessDropped = false;
    for (int ni = targetNodeIndex; ni < nodes.length; ni++) {
      StopAreaPassage ln = nodes[ni];

      // An early vehicle gets no earliness from the first non-approximated node on.
      long nodeLateness = 0;
      // For an early vehicle, earliness is dropped from the first non-approximated node on, and
      // stays dropped once it is. For arrivals, no earliness is dropped when the requested node is
      // the target.
      if (lateness < 0 && (arr ? nodeIdx > targetNodeIndex : true) &&
          (earlinessDropped || ln.isNotApproximated())) {
        earlinessDropped = true;
      } else {
        nodeLateness = lateness;
      }

      ScheduledTime stopTime = arr ? ln.arrTime : ln.depTime;

      // A requested node without a scheduled time ends the scan with null.
      if (stopTime == null) {
        if (ni == nodeIdx) {
          break;
        }
      } else {
        long staticTimeMS = stopTime.getTimeMS();
        // Scheduled time plus applied lateness: a lateness of 120000 puts the node two minutes
        // after schedule and passes 120000 to RealTime.getType.
        long nodeTimeMS = staticTimeMS + nodeLateness;
        long latenessMS = nodeTimeMS - staticTimeMS;

        if (ni == nodeIdx) {
          nodeTime = new RealTime2(time, nodeTimeMS, true, RealTime.getType(latenessMS));
          break;
        }
      }
    }
    return nodeTime;
  }
}
