/*
 * Describes a time zone (id, display name, offsets in seconds, daylight flag) and works out the
 * zone that applies to a region. A zone is read from the TIME_ZONES protocol-buffer store under
 * "time_zone" followed by the region's timeZoneIndex, and each zone looked up is cached in a
 * static map. The phone's default zone is used when no zone is stored or no region is found.
 * Static helpers shift query times and display times between the phone zone and the region zone.
 * The same store also keeps a user-notified flag that is written off the calling thread.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

public class RegionTimeZone implements Serializable {

    private static HashMap<Integer, Region> regionHashMap;  // <regionId, Region>
    /**
     * Also holds the phone-zone fallbacks, so an index with no stored zone is looked up in the
     * store only once.
     */
    private static HashMap<Integer, RegionTimeZone> regionTimeZoneHashMap;  // <timeZoneIndex, RegionTimeZone>

    /**
     * Field numbers used by both the protocol-buffer constructor and getProtocolBufferOutput, so
     * the two stay compatible only while these are unchanged.
     */
    public static final int KEY_ID                = 1;
    public static final int KEY_NAME              = 2;
    public static final int KEY_RAW_OFFSET        = 3;
    public static final int KEY_OFFSET            = 4;
    public static final int KEY_USE_DAYLIGHT_TIME = 5;

    public String id;
    public String name;
    public int rawOffset;
    public int offset;
    public boolean useDaylightTime;

    /**
     * Takes a snapshot of the phone zone, with offsets in seconds. The offset includes daylight
     * saving at the moment of creation; for example, a UTC+1 zone in summer gives rawOffset 3600
     * and offset 7200.
     */
    public RegionTimeZone() {
        long date  = System.currentTimeMillis();

        TimeZone tz = TimeZone.getDefault();

        this.id               = tz.getID();
        this.name             = tz.getDisplayName();
        this.rawOffset        = tz.getRawOffset() / 1000;
        this.offset           = tz.getOffset(date) / 1000;
        this.useDaylightTime  = tz.useDaylightTime();
    }

    /**
     * A missing daylight field reads as false.
     */
    public RegionTimeZone(ProtocolBufferInput input){

        this.id              = input.getString(KEY_ID);
        this.name            = input.getString(KEY_NAME);
        this.rawOffset       = input.getSInt32(KEY_RAW_OFFSET);
        this.offset          = input.getSInt32(KEY_OFFSET);
        this.useDaylightTime = input.getBoolean(KEY_USE_DAYLIGHT_TIME, false);
    }

    /**
     * The id and name are written only when not null, while the other three fields are always
     * written.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {

        ProtocolBufferOutput output = new ProtocolBufferOutput();

        output.writeIfNotNull(KEY_ID, this.id);
        output.writeIfNotNull(KEY_NAME, this.name);
        output.writeS32(KEY_RAW_OFFSET, this.rawOffset);
        output.writeS32(KEY_OFFSET, this.offset);
        output.write(KEY_USE_DAYLIGHT_TIME, this.useDaylightTime);

        return output;
    }

    @Override
    public String toString() {
        return "{ id="+id+" name="+name+" rawOffset="+rawOffset+" offset="+offset+" useDaylightTime="+useDaylightTime+" }";
    }

    /**
     * Counts as equal when the ids match or the current offsets match, so two different zones with
     * the same offset right now are treated as the same.
     */
    public boolean isEqualToPhoneTimezone() {
        TimeZone def = TimeZone.getDefault();
        LogUtils.d("TimeZone   " + def.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + def.getID());
        RegionTimeZone phoneTimeZone = new RegionTimeZone();

        LogUtils.d(this.id + "==" + phoneTimeZone.id + "||" + phoneTimeZone.offset + "==" + offset);
        if (phoneTimeZone.id.equals(id) || phoneTimeZone.offset == offset) {
            return true;
        }

        return false;
    }

    /**
     * When no region is found, getTimeZoneForRegion returns the phone's default zone.
     */
    public static TimeZone getTimeZoneForRegionId(int regionId) {

        if (regionHashMap == null)
            regionHashMap = new HashMap<>();

        Region region = regionHashMap.get(regionId);

        if (region == null)
            region = Region.getRegion(MobiTimeDBOpenHelper.getInstance(), regionId);

        return getTimeZoneForRegion(region);
    }

    /**
     * The stored zone id is resolved by TimeZone.getTimeZone, which gives GMT for an id it does
     * not know.
     */
    public static TimeZone getTimeZoneForRegion(Region region) {

        TimeZone phoneTimeZone = TimeZone.getDefault();
        if (region != null) {
            RegionTimeZone regionTimeZone = getTimeZoneForIndex(region.timeZoneIndex);

            return TimeZone.getTimeZone(regionTimeZone.id);
        }

        return phoneTimeZone;
    }

    /**
     * On a cache miss the zone is read from the store, or else taken from the phone. After that,
     * the cached entry is returned for this index.
     */
    public static RegionTimeZone getTimeZoneForIndex(int timeZoneIndex) {

        if (regionTimeZoneHashMap == null)
            regionTimeZoneHashMap = new HashMap<>();

        // Get timeZone from HashMap
        RegionTimeZone regionTimeZone = regionTimeZoneHashMap.get(timeZoneIndex);

        if (regionTimeZone == null) {

            ProtocolBufferInput input = new PbDB(MobiTimeApplication.instance, PbDB.NAME.TIME_ZONES)
                    .getProtocolBufferInput("time_zone" + Integer.toString(timeZoneIndex));

            if (input != null)
                regionTimeZone = new RegionTimeZone(input);
            else    // No timezone stored return phoneTimeZone
                 regionTimeZone = new RegionTimeZone();

            // Store timeZone in HashMap
            regionTimeZoneHashMap.put(timeZoneIndex, regionTimeZone);
        }

        return regionTimeZone;
    }

    /**
     * Builds an "&date=...&time=..." fragment for the query's time, moved from phone wall time to
     * region wall time. For example, 10:00 with the phone at UTC+1 and the region at UTC+2 becomes
     * 11:00. It returns null when any input is missing or the text does not parse.
     */
    public static String getDateTime(JourneyQuery query, Region region) {

        if(query == null || query.time == null || query.date == null || region == null)
            return null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat.setTimeZone(TimeZone.getDefault());

        String time;
        try {
            long dt = dateFormat.parse(query.date + " " + query.time).getTime();
            dt = convertDateTimeZone(dt, TimeZone.getDefault().getID(), RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex).id);

            // A new SimpleDateFormat uses the phone's zone, so the shifted instant prints as the
            // region's wall time.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");    //TODO: make this variable
            time = "&date=" + StringUtils.urlEncode(dateFormat.format(dt));

            dateFormat = new SimpleDateFormat("HH:mm");         //TODO: make this variable
            time += "&time=" + StringUtils.urlEncode(dateFormat.format(dt));
        } catch (ParseException e){
            e.printStackTrace();

            return null;
        }
        return time;
    }


    /**
     * Works in the direction opposite to getDateTime, from region wall time to phone wall time
     * with the same format; with the region at UTC+2 and the phone at UTC+1, 11:00 becomes 10:00.
     * On a parse failure or a null it returns the input unchanged.
     */
    public static String translateTimeStringToLocalTime(String formatString, String dateToTranslate, Region region){
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
        TimeZone currentTimeZone = TimeZone.getDefault();
        dateFormat.setTimeZone(currentTimeZone);

        String translatedDate = dateToTranslate;
        try {

            long dateTimeInMilli = dateFormat.parse(dateToTranslate).getTime();
            RegionTimeZone regionTimeZone = RegionTimeZone.getTimeZoneForIndex(region.timeZoneIndex);
            long timeInThatTimeZone = convertDateTimeZone(dateTimeInMilli, regionTimeZone.id, currentTimeZone.getID());
            Date translatedDateObject = new Date(timeInThatTimeZone);
            dateFormat = new SimpleDateFormat(formatString);

            translatedDate = dateFormat.format(translatedDateObject);
        } catch (ParseException | NullPointerException e){
            e.printStackTrace();
        }

        return translatedDate;
    }

    /**
     * Both offsets are taken at the input instant, so the result is no longer the same instant.
     * Instead, formatted in the source zone, it shows the target zone's wall time. With the source
     * at +1h and the target at +2h, the input gains one hour.
     */
    private static long convertDateTimeZone(long dateTimeInMili, String fromTimeZoneId, String toTimeZoneId){
        // Shift the instant by the difference between the two zones' offsets
        TimeZone toTimeZone = TimeZone.getTimeZone(toTimeZoneId);
        Calendar toCal = Calendar.getInstance(toTimeZone);

        TimeZone fromTimeZone = TimeZone.getTimeZone(fromTimeZoneId);
        Calendar fromCal = Calendar.getInstance(fromTimeZone);
        fromCal.setTimeInMillis(dateTimeInMili);
        toCal.setTimeInMillis(fromCal.getTimeInMillis() + toTimeZone.getOffset(fromCal.getTimeInMillis())
                - fromTimeZone.getOffset(fromCal.getTimeInMillis()));
        return toCal.getTimeInMillis();
    }

    /**
     * Returns false if the flag was never stored.
     */
    public static boolean isUserNotified(Context context) {
        return new PbDB(context, PbDB.NAME.TIME_ZONES).getBoolean("time_zone_user_is_notified", false);
    }

    /**
     * The write runs on a background thread, so this returns before commit and an immediate
     * isUserNotified call may still see the old value.
     */
    public static void setUserIsNotified(final Context context, final boolean isNotified) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                PbDB preferences = new PbDB(context, PbDB.NAME.TIME_ZONES);
                preferences.putBoolean("time_zone_user_is_notified", isNotified);
                preferences.commit();
            }
        });
    }
}
