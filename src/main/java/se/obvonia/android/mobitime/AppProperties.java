/*
 * Keeps app-wide settings and the server's program info behind one shared instance. On startup,
 * load runs readPreferences. It parses a tagged binary preferences blob from the file cache and
 * moves each older entry into the SQLite database or shared preferences once, tracking this with
 * flags in a separate shared-preferences file. It then fetches program info from the network or
 * reuses the cached copy. Program info is decrypted with a public key, uncompressed and split into
 * keyed sections that replace stored regions, time zones, agreements and other values. Background
 * threads fetch it again when an hour has passed or its expiry is reached, and region icons are
 * downloaded into a map guarded by a lock.
 */
package se.obvonia.android.mobitime;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.ResourceValidityUpdatedEvent;
import se.obvonia.android.events.TicketCountChangedEvent;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.EventBusPostHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.layer.CachedImage;
import se.obvonia.android.mobitime.GDPR.GDPRResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionPreferences;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.JourneyQuery;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.main.Activities.PlanTripActivity;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.android.mobitime.tasks.FetchMultibleResourceTask;
import se.obvonia.android.mobitime.tasks.WriteKeySpecsTask;
import se.obvonia.android.mobitime.tasks.WriteResourceIdentifiersTask;
import se.obvonia.android.mobitime.timetable.Models.TimeTablePreferences;
import se.obvonia.android.mobitime.timetable.Models.TimetableReference;
import se.obvonia.android.mobitime.tools.Models.TicketLog;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XConnectorListener;
import se.obvonia.android.util.FileCache;
import se.obvonia.android.util.LocationHandler;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

/**
 * Besides XConnectorListener, it serves as both callbacks of FetchMultibleResourceTask: process
 * turns each downloaded byte array into a Bitmap, and onDownloaded receives the finished map of
 * icons.
 */
public class AppProperties implements XConnectorListener, FetchMultibleResourceTask.IOnDownloaded, FetchMultibleResourceTask.IOnPreProcess
{
    /**
     * Client type value sent under PROGINFO_REQ_CLIENT_TYPE in each program-info request built by
     * createProgByteArrayOutput.
     */
    public static final int CLIENT_TYPE_ANDROID = 2;

    public static final int PROGINFO_VERSION = 1;

    /**
     * Tags for entries in the client block built by createProgByteArrayOutput. Each tag is
     * followed by its value, either a counted block or a bare string, depending on the entry.
     */
    public static final int PROGINFO_REQ_VERSION = 0;
    public static final int PROGINFO_REQ_STATS = 1;
    public static final int PROGINFO_REQ_MAPUSE = 2;
    public static final int PROGINFO_REQ_PLATFORM = 3;
    public static final int PROGINFO_REQ_CLIENT_VERSION = 4;
    public static final int PROGINFO_REQ_CLIENT_TYPE = 5;
    public static final int PROGINFO_REQ_TABLE_VERIFY = 0;
    public static final int PROGINFO_REQ_HAS_CHANGE_UUID = 8;
    public static final int PROGINFO_REQ_TIMETABLE_STATS = 6;
    public static final int PROGINFO_REQ_CLIENT_REGION = 9;
    public static final int PROGINFO_REQ_APP_ID = 11;

    /**
     * Token type markers; createProgByteArrayOutput writes DEVICE_TOKEN_TYPE_FCM ahead of the
     * token when one is stored.
     */
    public static final int DEVICE_TOKEN_TYPE_C2DM = 2;
    public static final int DEVICE_TOKEN_TYPE_GCM = 4;
    public static final int DEVICE_TOKEN_TYPE_FCM = 5;

    /**
     * PROGINFO_MAIN_REQ_VERSION opens each request body, and a response whose first number differs
     * from PROGINFO_MAIN_VERSION makes loadProgramInfo() throw.
     */
    public static final int PROGINFO_MAIN_VERSION = 0;
    public static final int PROGINFO_MAIN_REQ_VERSION = 0;
    public static final int PROGINFO_TYPE_CRYPT = 5;

    /**
     * Section tags inside decrypted program info, matched by the switch in
     * loadProgramInfo(ByteArrayInput, int). A tag with no case there is passed over, because each
     * section body is read as its own counted block before the switch.
     */
    protected static final int PROGINFO_KEY_REGIONS = 0;
    protected static final int PROGINFO_KEY_VERSION = 1;
    protected static final int PROGINFO_KEY_FEATURES = 2;
    protected static final int PROGINFO_KEY_VALID = 3;
    protected static final int PROGINFO_KEY_TABLE_VERIFY = 4;
    protected static final int PROGINFO_KEY_MAP_USE = 5;
    protected static final int PROGINFO_KEY_TIME = 6;
    protected static final int PROGINFO_KEY_REG = 9;
    protected static final int PROGINFO_KEY_TIME_ZONE = 10;
    protected static final int PROGINFO_KEY_CHANGE_UUID = 8;
    protected static final int PROGINFO_RESOURCE_AGREEMENT = 11;
    protected static final int PROGINFO_RESOURCE_AGREEMENT_REQUIRED = 12;
    protected static final int PROGINFO_POPUP_LINK_MESSAGE = 13;

    /**
     * Names of app properties and file cache entries. PROPERTY_PREF holds the preferences blob,
     * PROPERTY_PRGI the last program info received, and PROPERTY_DLTIME the download time compared
     * at startup.
     */
    public static final String PROPERTY_BASEADDR = "baseaddr";
    public static final String PROPERTY_BASEHOST = "basehost";
    public static final String PROPERTY_REGION = "region";
    public static final String PROPERTY_LANG = "lang";
    public static final String PROPERTY_RCLIENT = "rclient";
    public static final String PROPERTY_PRGI = "prgi";
    public static final String PROPERTY_PREF = "pref";
    public static final String PROPERTY_UUID = "uuid";
    public static final String PROPERTY_URI = "uri";
    public static final String PROPERTY_JADHOST = "jadhost";
    public static final String PROPERTY_HOSTCOUNT = "hostcount";
    public static final String PROPERTY_DLTIME = "dltime";

    protected static final int VALID_KEY_MAP = 0;
    protected static final int VALID_KEY_STOPAREA = 1;

    /**
     * Four drawable resources, addressed by index 0 to 3.
     */
    public static final int[] RES_RTIMAGE = {
        R.drawable.rt0,
        R.drawable.rt1,
        R.drawable.rt2,
        R.drawable.rt3};

    /**
     * Tags for entries of the preferences blob written by writePreferences and read by
     * readPreferences. Blobs already stored on devices carry these numbers, so renumbering one
     * would make old data be read as a different entry.
     */
    public static final int PREFS_VERSION = 0;
    public static final int PREFS_REGION = 1;
    public static final int PREFS_MAP = 2;
    public static final int PREFS_SELECTED_LAYER_POINT = 3;
    public static final int PREFS_STOPAREAS = 4;
    public static final int PREFS_TIMETABLES_OLD = 5;
    public static final int PREFS_JOURNEYS_OLD = 6;
    public static final int PREFS_TICKETS = 7;
    public static final int PREFS_JOURNEY_TICKET_TYPE = 8;
    public static final int PREFS_CARDS = 9;
    public static final int PREFS_STATS = 10;
    public static final int PREFS_TIMETABLE_VALID = 11;
    public static final int PREFS_TIMETABLE_VALID_LOCAL = 12;
    public static final int PREFS_TIME_OFFSET = 13;
    public static final int PREFS_TIMETABLE_PREFS_OLD = 14;
    public static final int PREFS_STARTUP = 15;
    public static final int PREFS_TICKET_CODE = 16;
    public static final int PREFS_TICKET_LOG = 17;
    public static final int PREFS_PROGRAM_VERSION = 18;
    public static final int PREFS_DOWNLOAD_TIME = 19;
    public static final int PREFS_LAST_GPS_LOCATION = 20;
    public static final int PREFS_VALIDITY = 21;
    public static final int PREFS_UUID = 23;
    public static final int PREFS_REGISTER_PENDING = 24;
    public static final int PREFS_C2DMID = 25;
    public static final int PREFS_JOURNEYS = 26;
    public static final int PREFS_LANGUAGE = 27;
    public static final int PREFS_ADDRESSES = 28;
    public static final int PREFS_PLACES = 29;
    public static final int PREFS_MAP_LOCATIONS = 30;
    public static final int PREFS_REGION_PREFS = 31;
    public static final int PREFS_TIMETABLES = 32;
    public static final int PREFS_TIMETABLE_PREFS = 33;
    public static final int PREFS_KEY_PAIR = 34;
    public static final int PREFS_CARD_SESSION = 35;
    public static final int PREFS_EMAIL = 36;
    public static final int PREFS_TIMEZONES = 37;
    public static final int PREFS_SCREEN_LIGHT = 38;
    public static final int PREFS_SHOW_MORE_OPTIONS = 39;
    public static final int PREFS_GCM_TIMESTAMP = 40;
    public static final int PREFS_MAP_SIZE_STOPAREA = 41;
    public static final int PREFS_MAP_SIZE_STOPAREADETAILS = 42;
    public static final int PREFS_HAS_LOOKED_AT_VEHICLE_ON_MAP = 43;
    public static final int PREFS_STARTING_POINT = 44;
    public static final int PREFS_BLOBB_POSITION = 45;
    public static final int PREFS_JOURNEY_TICKET_TYPE_NEW = 46;

    /**
     * Written under PREFS_STARTUP by writePreferences; the PREFS_STARTUP case in readPreferences
     * skips it.
     */
    public long startup;
    public String version;

    /**
     * File cache holding the preferences blob and the cached program info under the PROPERTY_
     * keys.
     */
    public FileCache cache = new FileCache("rc");
    protected static final Logger logger = new Logger("AppProperties");

    /**
     * AUTO_LOAD_WAIT is the 30 second pause between passes of the reload thread. MAX_PROGINFO_LOAD
     * is one hour, the longest gap since the last network load before autoLoadProgramInfo reports
     * a reload as due.
     */
    private static final int AUTO_LOAD_WAIT = 30000;
    public static final long MAX_PROGINFO_LOAD = 3600000;//ms

    /**
     * Bit flags for loadProgramInfo(ByteArrayInput, int), combined with |. The online fetch passes
     * ONLINE | CHECKTTL (3), and the cache path passes CHECKTTL (1) or NONE (0).
     */
    public static final int MODE_PROGINFO_NONE = 0;
    public static final int MODE_PROGINFO_CHECKTTL = 1;
    public static final int MODE_PROGINFO_ONLINE = 2;
    /**
     * While this is set, onFetchProgramInfo starts no further fetch thread; the running thread
     * clears it when it ends.
     */
    protected Thread autoCheckThread;
    protected Thread reloadThread;
    /**
     * Device-clock time of the last successful network load, persisted as last_load in the
     * PROG_INFO store and restored in readPreferences.
     */
    private long lastProgramInfoLoad;
    /**
     * Expiry of the current program info in milliseconds, compared against XUtils.getTime() in
     * autoLoadProgramInfo.
     */
    private long proginfoTTL;
    /**
     * Cleared at the start of every program-info load and set again only if that load holds a
     * popup section that parses.
     */
    public PopupLinkMessage popupLinkMessage = null;

    /**
     * Shared-preferences file and flag keys recording which old preferences entries have already
     * been moved to their new stores, so each migration runs once.
     */
    private static final String CONVERTED_STORE = "converted_store";
    private static final String CONVERTED_c2mid = "converted_c2mid";
    private static final String CONVERTED_layerpoints = "converted_layerpoints";
    private static final String CONVERTED_patterntickets = "converted_patterntickets";
    private static final String CONVERTED_timetables_preferences = "converted_timetables_preferences";
    private static final String CONVERTED_journeyqueries = "converted_journeyqueries";
    private static final String CONVERTED_recent_places_layerpoints = "converted_recent_places";
    private static final String CONVERTED_recent_addresses_layerpoints = "converted_recent_addresses";
    private static final String CONVERTED_recent_maplocations_layerpoints = "converted_recent_maplocations";
    private static final String CONVERTED_recent_timetables = "converted_recent_timetables";
    private static final String CONVERTED_regionprefs = "converted_regionprefs";
    private static final String CONVERTED_resource_identifiers = "converted_resource_identifiers";
    private static final String CONVERTED_cardsessions = "converted_cardsessions";
    private static final String CONVERTED_ticketlog = "converted_ticketlog";
    private static final String CONVERTED_registerpending = "converted_register_pending";
    private static final String CONVERTED_uuid = "converted_uuid";
    private static final String CONVERTED_keypair = "converted_keypair";
    private static final String CONVERTED_email = "converted_email";
    private static final String CONVERTED_gcmtimestamp = "converted_gcmtimestamp";
    private static final String CONVERTED_startingpoint = "converted_startingpoint";
    private static final String CONVERTED_recent_journey_ticket_type = "converted_recent_journey_ticket_type";

    private static final String RESOURCEAGREEMENT_STORE = "resourceagreement_store";

    /**
     * Created on first use by instance().
     */
    private static AppProperties instance;
    /**
     * Guards regionImages, which the download callback replaces while getRegionImage reads it.
     */
    private static final Object REGION_IMAGE_LOCK = new Object();
    /**
     * Last icon download started, kept so the next fetchRegionBitmaps call can cancel it.
     */
    private FetchMultibleResourceTask multibleFetchResourceTask;
    /**
     * Region icons keyed by region id and icon name. The map is replaced as a whole by
     * setRegionImages and is never merged.
     */
    private HashMap<FetchMultibleResourceTask.FileModel, Object> regionImages = new HashMap<>();

    public AppProperties()
    {
    }

    /**
     * Returns the shared instance and creates it on the first call. The null test is repeated
     * inside the class lock so that a thread which waited for the lock does not create a second
     * object.
     */
    public static AppProperties instance()
    {
        if (instance == null)
        {
            synchronized (AppProperties.class)
            {
                if (instance == null)
                {
                    instance = new AppProperties();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the stored program version, the stored download time and the preferences blob. On the
     * next readPreferences the stored version reads as null, so the version check takes the
     * network branch and program info is fetched again. Any exception is only printed and logged.
     */
    public void invalidateProgramInfo()
    {
        try
        {
            ActivityX.saveToPrefs("key_program_version", null);
            ActivityX.saveToPrefs("key_pref_download_time", null);
            cache.set(PROPERTY_PREF, null);
            LogUtils.d("PREF To null");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtils.d("PREF failed to set null");
        }
    }

    /**
     * Raises brightness to full for this activity's window only. The system brightness setting is
     * not changed.
     */
    public static void turnOnViewLightOnlyThis(Activity activity)
    {
        Window window = activity.getWindow();
        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.screenBrightness = 1f;
        window.setAttributes(windowLayoutParams);
    }

    /**
     * Keeps the screen on while this window is shown; turnOffViewKeepAwake clears the same flag.
     */
    public static void turnOnViewKeepAwake(Activity activity)
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void turnOffViewKeepAwake(Activity activity)
    {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Prefixes the fixed version with "2:", giving "2:4.2.47".
     */
    public static String getProgramVersion()
    {
        return "2:" + getVersion();
    }

    /**
     * Parses a Table from the body. If parsing throws, an empty Table is returned instead, so
     * callers get a table object in both cases.
     */
    public Table readTable(ByteArrayInput body)
    {
        Table table;
        try
        {
            table = new Table(body);
        }
        catch (Exception e)
        {
            table = new Table();
        }
        return table;
    }

    /**
     * Starts a fresh blob with format version 0 (PREFS_VERSION) and adds the standard entries.
     * readPreferences ignores every entry of a blob whose first number is not 0.
     */
    public synchronized void writePreferences()
    {
        ByteArrayOutput body = new ByteArrayOutput();
        body.writeUPacked(0);
        writePreferences(body);
    }

    /**
     * Appends entries, each a tag plus a counted block, then stores the whole blob under
     * PROPERTY_PREF. Each entry has its own try block, so an entry that fails is left out while
     * the others are still written. A caller may pass in an output that already holds the version
     * and its own entries.
     */
    public synchronized void writePreferences(ByteArrayOutput preferences)
    {
        try
        {
            // Signed 64-bit offset; readPreferences restores it into XUtils.localTimeOffset.
            ByteArrayOutput offset = new ByteArrayOutput();
            offset.writeS64(XUtils.localTimeOffset);

            preferences.writeUPacked(PREFS_TIME_OFFSET);
            preferences.writePCountedByteArrayOutput(offset);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ByteArrayOutput stats = new ByteArrayOutput();
            int i = 0;
            long[] allstats = XConnector.allstats;
            // Writes every element of XConnector.allstats. The loop has no end test and stops when
            // the index runs past the array and the bounds exception is caught. A null array
            // raises a different exception, which the outer catch takes, so the stats entry is
            // left out.
            try
            {
                while (true)
                    stats.writeS64(allstats[i++]);
            }
            catch (ArrayIndexOutOfBoundsException ignored)
            {
            }
            preferences.writeUPacked(PREFS_STATS);
            preferences.writePCountedByteArrayOutput(stats);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ByteArrayOutput startup = new ByteArrayOutput();
            startup.writeUPacked(this.startup);

            preferences.writeUPacked(PREFS_STARTUP);
            preferences.writePCountedByteArrayOutput(startup);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ByteArrayOutput versionStore = new ByteArrayOutput();
            versionStore.writeString(getVersion());

            preferences.writeUPacked(PREFS_PROGRAM_VERSION);
            preferences.writePCountedByteArrayOutput(versionStore);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            ByteArrayOutput downLoadTime = new ByteArrayOutput();
            // Saves the current download-time app property. At the next start readPreferences
            // compares the two, and a mismatch triggers a network load.
            downLoadTime.writeString(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance.getApplicationContext(), PROPERTY_DLTIME));

            preferences.writeUPacked(PREFS_DOWNLOAD_TIME);
            preferences.writePCountedByteArrayOutput(downLoadTime);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            // Written only when a location is known: time, latitude, longitude and altitude, in
            // the order readPreferences reads them back.
            Location location = LocationHandler.getInstance().location;
            if (location != null)
            {
                ByteArrayOutput gpsstore = new ByteArrayOutput();
                gpsstore.writeS64(location.getTime());
                gpsstore.writeDouble(location.getLatitude());
                gpsstore.writeDouble(location.getLongitude());
                gpsstore.writeDouble(location.getAltitude());
                preferences.writeUPacked(PREFS_LAST_GPS_LOCATION);
                preferences.writePCountedByteArrayOutput(gpsstore);
            }
        }
        catch (Exception ignored)
        {
        }
        try
        {
            // Stored last, once every entry that succeeded has been appended.
            cache.set(PROPERTY_PREF, preferences.toByteArray());
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Reads the preferences blob, migrates old entries, then loads program info and region icons.
     * Every entry is a tag and a counted body. An exception inside one entry is caught per entry,
     * so the loop goes on to the next. If the blob cannot be read or has another format version,
     * every entry is skipped and only the steps after the loop run.
     */
    private synchronized void readPreferences()
    {
        // -1 means no region is known yet. It is set by a PREFS_REGION entry, or later from the
        // regionid string resource.
        int selectedRegion = -1;
        ByteArrayInput pref;
        Table timetables = new Table();
        Hashtable hashTimeTablePreferences = new Hashtable();
        Vector newlyConverted_layerpoints = new Vector();
        // Restores the last network load time, so the hourly reload checks measure from it rather
        // than from zero.
        PbDB prog = new PbDB(PbDB.NAME.PROG_INFO);
        lastProgramInfoLoad = prog.getLong("last_load", 0);
        MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
        try
        {
            pref = new ByteArrayInput(cache.get(PROPERTY_PREF));
            // Only format version 0 is understood; any other first number skips all entries.
            if (pref.readUPacked() == PREFS_VERSION)
            {
                while (pref.remaining() > 0)
                {
                    try
                    {
                        // The whole body is taken as its own counted block before the switch. A
                        // case that reads only part of it, or none, still leaves pref at the start
                        // of the next entry.
                        int key = pref.readUPacked();
                        ByteArrayInput body = pref.readPCountedByteArrayInput();
                        switch (key)
                        {
                            case PREFS_VERSION:
                                break;
                            case PREFS_REGION:
                                try
                                {
                                    // Also copied to key_region, but only when nothing is saved
                                    // there yet, so a region already stored in shared preferences
                                    // wins.
                                    selectedRegion = body.readUPacked();
                                    if (ActivityX.readSharedPrefsInt(MobiTimeApplication.instance.getBaseContext(),
                                                                     "pref_file_main", "key_region", -1) == -1)
                                    {
                                        ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                    "pref_file_main", "key_region", selectedRegion);
                                    }
                                }
                                catch (Exception ignored)
                                {
                                }
                                break;
                            case PREFS_STOPAREAS:
                            {
                                // Parsed even when already migrated; the result is used only while
                                // the layerpoints flag is false.
                                Table newConvertedTable = readStopAreas(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_layerpoints,
                                                                      false))
                                {
                                    // Collected here and written together after the loop, with the
                                    // addresses, places and map locations entries.
                                    newlyConverted_layerpoints.addAll(newConvertedTable.lines);
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_layerpoints, true);
                                }
                                break;
                            }
                            case PREFS_TIMETABLES_OLD:
                                timetables = readTimetableReferencesOld(body);
                                break;
                            case PREFS_JOURNEYS_OLD:
                                break;
                            case PREFS_TICKETS:
                            {
                                // Tickets are stored from the last line to the first. The flag is
                                // then set, and a TicketCountChangedEvent is posted so listeners
                                // learn the stored tickets changed.
                                Table newConvertedTable = readPatternTickets(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_patterntickets,
                                                                      false))
                                {
                                    Vector newlyConertedLines = newConvertedTable.lines;
                                    for (int i = newlyConertedLines.size() - 1; i >= 0; i--)
                                    {
                                        PatternTicketPreview preview = (PatternTicketPreview) newlyConertedLines.elementAt(i);
                                        LogUtils.d("Conversion", preview.toString());
                                        dbHelper.Create(preview);
                                    }
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_patterntickets, true);
                                    EventBusPostHelper.post(new TicketCountChangedEvent());
                                }
                                break;
                            }
                            // Each counted entry becomes one RegionJourneyTicketCode row, and null
                            // entries are skipped. This entry has no migration flag.
                            case PREFS_JOURNEY_TICKET_TYPE_NEW:
                                while (body.remaining() > 0)
                                {
                                    ProtocolBufferInput journey = body.readPCountedProtocolBufferInput();
                                    if (null != journey)
                                        dbHelper.Create(new RegionJourneyTicketCode(journey));
                                }
                                break;
                            case PREFS_JOURNEY_TICKET_TYPE:
                                String code = body.readString();
                                // Uses selectedRegion as read so far. It is the stored region only
                                // when the PREFS_REGION entry came earlier in the blob; otherwise
                                // it is still -1.
                                if (code != null)
                                    dbHelper.Create(new RegionJourneyTicketCode(selectedRegion, 1, 0, code, 0));
                                break;
                            case PREFS_STATS:
                            {
                                // Restores up to eight counters. Reading stops when the body runs
                                // out or the index reaches 8, and unread slots stay zero. Example:
                                // a body of five values gives those five followed by three zeros.
                                long[] stats = new long[8];
                                int i = 0;
                                try
                                {
                                    while (true)
                                        stats[i++] = body.readS64();
                                }
                                catch (Exception ignored)
                                {
                                }
                                XConnector.allstats = stats;
                                break;
                            }
                            // Each entry pairs an id string with a counted validity block. The
                            // block is attached to the type 1 identifier for that id, with region
                            // -1.
                            case PREFS_TIMETABLE_VALID:
                                while (body.remaining() > 0)
                                {
                                    String idString = body.readString();
                                    byte[] validity = body.readPCountedByteArray();
                                    ResourceIdentifier.getIdentifier(-1, 1, idString).validity = new ResourceValidity(validity);
                                }
                                break;
                            case PREFS_TIME_OFFSET:
                                XUtils.localTimeOffset = body.readS64();
                                break;
                            case PREFS_TIMETABLE_PREFS_OLD:
                                hashTimeTablePreferences = readTimeTablePreferencesOld(body);
                                break;
                            case PREFS_STARTUP:
                                break;
                            // Each table line is a String array that becomes one TicketLog row.
                            // The table is parsed every time, but rows are written only on the
                            // first migration.
                            case PREFS_TICKET_LOG:
                            {
                                Table newConvertedTable = readTable(body);
                                if (!hasBeenConverted(CONVERTED_ticketlog))
                                {
                                    Vector lines = newConvertedTable.lines;
                                    for (int i = 0, len = lines.size(); i < len; i++)
                                    {
                                        String[] log = (String[]) lines.elementAt(i);
                                        dbHelper.Create(new TicketLog(log));
                                    }
                                    saveToConverted(CONVERTED_ticketlog, true);
                                }
                                break;
                            }
                            case PREFS_PROGRAM_VERSION:
                                ActivityX.saveToPrefs("key_program_version", body.readString());
                                break;
                            case PREFS_DOWNLOAD_TIME:
                                ActivityX.saveToPrefs("key_pref_download_time", body.readString());
                                break;
                            // Rebuilds the last known location in the field order writePreferences
                            // uses and hands it to LocationHandler.
                            case PREFS_LAST_GPS_LOCATION:
                                Location location = new Location("MobiTime");
                                location.setTime(body.readS64());
                                location.setLatitude(body.readDouble());
                                location.setLongitude(body.readDouble());
                                location.setAltitude(body.readDouble());
                                LocationHandler.getInstance().location = location;
                                break;
                            // Old validity data is loaded into ResourceIdentifier only until it
                            // has been migrated. The write to the new store happens after the loop
                            // through WriteResourceIdentifiersTask.
                            case PREFS_VALIDITY:
                                if (!hasBeenConverted(CONVERTED_resource_identifiers))
                                    ResourceIdentifier.setPrefsByteArrayInput(body);
                                break;
                            case PREFS_UUID:
                                String uuid = ByteArrayInput.getString(body.readByteArray());
                                // The flag is set before the value is applied, so a null UUID is
                                // also marked as migrated and never applied later.
                                if (!hasBeenConverted(CONVERTED_uuid))
                                {
                                    saveToConverted(CONVERTED_uuid, true);
                                    if (uuid != null)
                                    {
                                        LogUtils.d("DebugUUID", "Conversion UUID: -> " + uuid);
                                        setUUID(uuid);
                                    }
                                }
                                break;
                            // Read every time, but copied to key_register_pending only on the
                            // first migration.
                            case PREFS_REGISTER_PENDING:
                                boolean registerPending = body.readBoolean();
                                if (!hasBeenConverted(CONVERTED_registerpending))
                                {
                                    saveToConverted(CONVERTED_registerpending, true);
                                    ActivityX.saveToPrefs("key_register_pending", registerPending);
                                }
                                break;
                            // Journey queries are parsed each time and stored from last to first
                            // on the first migration, as with tickets.
                            case PREFS_JOURNEYS:
                            {
                                Table newConvertedTable = readJourneyQueries(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_journeyqueries,
                                                                      false))
                                {
                                    Vector newlyConertedLines = newConvertedTable.lines;
                                    for (int i = newlyConertedLines.size() - 1; i >= 0; i--)
                                    {
                                        JourneyQuery query = (JourneyQuery) newlyConertedLines.elementAt(i);
                                        dbHelper.Create(query);
                                    }
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_journeyqueries, true);
                                }
                                break;
                            }
                            case PREFS_LANGUAGE:
                                break;
                            // Addresses, places and map locations each have their own flag, but
                            // all three feed the same list of recent points.
                            case PREFS_ADDRESSES:
                            {
                                Vector newConvertedVector = readStopPoints(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_recent_addresses_layerpoints,
                                                                      false))
                                {
                                    newlyConverted_layerpoints.addAll(newConvertedVector);
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_recent_addresses_layerpoints, true);
                                }
                                break;
                            }
                            case PREFS_PLACES:
                            {
                                Vector newConvertedVector = readStopPoints(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_recent_places_layerpoints,
                                                                      false))
                                {
                                    newlyConverted_layerpoints.addAll(newConvertedVector);
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_recent_places_layerpoints, true);
                                }
                                break;
                            }
                            case PREFS_MAP_LOCATIONS:
                            {
                                Vector newConvertedVector = readStopPoints(body);
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_recent_maplocations_layerpoints,
                                                                      false))
                                {
                                    newlyConverted_layerpoints.addAll(newConvertedVector);
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                                                CONVERTED_STORE,
                                                                CONVERTED_recent_maplocations_layerpoints, true);
                                }
                                break;
                            }
                            // Read as pairs of region id and counted block until the body is
                            // empty. Each pair becomes a RegionPreferences row, with no migration
                            // flag.
                            case PREFS_REGION_PREFS:
                                while (body.remaining() > 0)
                                {
                                    int prefRegion = body.readUPacked();
                                    LogUtils.d("Conversion", "Region prefs: " + Integer.toString(prefRegion));
                                    RegionPreferences rgp = new RegionPreferences(prefRegion, body.readPCountedByteArrayInput());
                                    dbHelper.Create(rgp);
                                }
                                break;
                            // If both the old and the new timetable entries are present, whichever
                            // comes later in the blob decides the table and the preferences used
                            // below.
                            case PREFS_TIMETABLES:
                                timetables = readTimetableReferences(body);
                                break;
                            case PREFS_TIMETABLE_PREFS:
                                hashTimeTablePreferences = readTimeTablePreferences(body);
                                break;
                            // The key pair is rebuilt from the entry's raw bytes every time. It is
                            // written synchronously through WriteKeySpecsTask only on the first
                            // migration.
                            case PREFS_KEY_PAIR:
                            {
                                ProtocolBufferInput keyBody = new ProtocolBufferInput(body.getArray());
                                KeyPair pair = FetchKeySpecsTask.createKeyPair(keyBody);
                                if (!hasBeenConverted(CONVERTED_keypair))
                                {
                                    new WriteKeySpecsTask(pair).doWorkSync();
                                    saveToConverted(CONVERTED_keypair, true);
                                }
                                break;
                            }
                            // Every string becomes a CardSession. They are stored from last to
                            // first only while the card sessions flag is false.
                            case PREFS_CARD_SESSION:
                            {
                                Vector cardSessionNumbers = new Vector();
                                while (body.remaining() > 0)
                                {
                                    String sa = body.readString();
                                    cardSessionNumbers.add(new CardSession(sa));
                                    LogUtils.d("Conversion", "adding cardsession-> " + sa);
                                }
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_cardsessions,
                                                                      false))
                                {
                                    for (int i = cardSessionNumbers.size() - 1; i >= 0; i--)
                                    {
                                        CardSession query = (CardSession) cardSessionNumbers.elementAt(i);
                                        dbHelper.Create(query);
                                        LogUtils.d("Conversion", "Writing cardsession-> " + query.cardSession);
                                    }
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(), CONVERTED_STORE, CONVERTED_cardsessions, true);
                                }
                                break;
                            }
                            // The email moves into key_email of pref_file_main once, guarded by
                            // its own flag.
                            case PREFS_EMAIL:
                                String email = body.readString();
                                if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                                                      CONVERTED_STORE,
                                                                      CONVERTED_email, false))
                                {
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(), "pref_file_main", "key_email", email);
                                    ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(), CONVERTED_STORE, CONVERTED_email, true);
                                }
                                break;
                            case PREFS_SCREEN_LIGHT:
                                break;
                            case PREFS_SHOW_MORE_OPTIONS:
                                break;
                            // The timestamp moves to key_gcm_timestamp once.
                            case PREFS_GCM_TIMESTAMP:
                                long gcmTimeStamp = body.readS64();
                                if (!hasBeenConverted(CONVERTED_gcmtimestamp))
                                {
                                    ActivityX.saveToPrefs("key_gcm_timestamp", gcmTimeStamp);
                                    saveToConverted(CONVERTED_gcmtimestamp, true);
                                }
                                break;
                            case PREFS_MAP_SIZE_STOPAREA:
                                break;
                            case PREFS_MAP_SIZE_STOPAREADETAILS:
                                break;
                            case PREFS_HAS_LOOKED_AT_VEHICLE_ON_MAP:
                                break;
                            // Read as an unsigned 32-bit number and cast to int, then applied
                            // through SplashActivity only on the first migration.
                            case PREFS_STARTING_POINT:
                            {
                                int startingPoint = (int) body.readU32();
                                if (!hasBeenConverted(CONVERTED_startingpoint))
                                {
                                    SplashActivity.updateStartingPoint(startingPoint);
                                    saveToConverted(CONVERTED_startingpoint, true);
                                }
                                break;
                            }
                            case PREFS_BLOBB_POSITION:
                                break;
                            // Tags without a case here go to readPreference.
                            default:
                                readPreference(key, body);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }

        // Recent points are passed in reverse order of collection. With three points collected as
        // p0, p1 and p2, the array becomes p2, p1, p0.
        if (newlyConverted_layerpoints.size() > 0)
        {
            int len = newlyConverted_layerpoints.size();
            LayerPoint[] layerpoints = new LayerPoint[len];
            for (int i = len - 1, j = 0; i >= 0; i--, j++)
                layerpoints[j] = (LayerPoint) newlyConverted_layerpoints.get(i);
            PlanTripActivity.addRecentStopPoints(layerpoints);
        }

        // The loop below has no end test. It stops when elementAt throws for the index after the
        // last line.
        Vector lines = timetables.lines;
        boolean updated = false;
        try
        {
            for (int i = 0; ; i++)
            {
                TimetableReference reference = (TimetableReference) lines.elementAt(i);
                ResourceIdentifier oldIdentifier = reference.getResourceIdentifier();
                // type 1 identifiers are moved over to type 6
                if (oldIdentifier.type == 1)
                {
                    ResourceIdentifier newIdentifier = ResourceIdentifier.getIdentifier(oldIdentifier.region, 6, oldIdentifier.id);

                    reference.setResourceIdentifier(newIdentifier);
                    // Preferences follow their timetable. The entry under the old identifier is
                    // moved to the new one, so the later lookup by the reference's identifier
                    // still finds it.
                    TimeTablePreferences preferences = (TimeTablePreferences) hashTimeTablePreferences.get(oldIdentifier);
                    if (preferences != null)
                    {
                        hashTimeTablePreferences.remove(oldIdentifier);
                        hashTimeTablePreferences.put(newIdentifier, preferences);
                    }
                    updated = true;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException ignored)
        {
        }

        // If any identifier changed, the ct file cache is deleted, and errors while deleting are
        // ignored.
        if (updated)
        {
            try
            {
                FileCache.deleteFileCache("ct");
            }
            catch (Exception ignored)
            {
            }
        }

        // Runs after the entries loop, so identifiers loaded from PREFS_VALIDITY and
        // PREFS_TIMETABLE_VALID are in memory when the task writes them.
        if (!hasBeenConverted(CONVERTED_resource_identifiers))
        {
            new WriteResourceIdentifiersTask().doWorkSync();
            saveToConverted(CONVERTED_resource_identifiers, true);
        }

        // On the first migration, attaches preferences to each timetable reference and then stores
        // the references.
        if (!ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(),
                                              CONVERTED_STORE,
                                              CONVERTED_recent_timetables,
                                              false))
        {
            try
            {
                for (int i = 0; ; i++)
                {
                    TimetableReference reference = (TimetableReference) lines.elementAt(i);
                    TimeTablePreferences preferences = (TimeTablePreferences) hashTimeTablePreferences.get(reference.getResourceIdentifier());
                    if (preferences != null)
                        reference.timeTablePreferences = preferences;
                }
            }
            catch (ArrayIndexOutOfBoundsException ignored)
            {
                // This catch is the normal end of the loop above. The database writes, from last
                // reference to first, and the flag happen here after every reference has been
                // visited.
                for (int i = lines.size() - 1; i >= 0; i--)
                    dbHelper.Create((TimetableReference) lines.elementAt(i));
                ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                            CONVERTED_STORE,
                                            CONVERTED_recent_timetables, true);
            }
        }
        // Fallback when the blob held no region. If the resource is not a number, the value stays
        // -1.
        if (selectedRegion == -1)
        {
            try
            {
                selectedRegion = Integer.parseInt(MobiTimeApplication.instance.getApplicationContext().getString(R.string.regionid));
            }
            catch (Exception ignored)
            {
            }
        }
        try
        {
            // Second chance to fill key_region, for devices whose blob had no region entry.
            if (ActivityX.readSharedPrefsInt(MobiTimeApplication.instance.getBaseContext(),
                                             "pref_file_main", "key_region", -1) == -1)
            {
                ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(),
                                            "pref_file_main", "key_region", selectedRegion);
            }
            try
            {
                String propDownloadTime = MobiTimeApplication.getAppProperty(MobiTimeApplication.instance.getApplicationContext(), PROPERTY_DLTIME);
                String programVersion = ActivityX.readFromPrefs("key_program_version", null);
                String prefDownloadTime = ActivityX.readFromPrefs("key_pref_download_time", null);
                LogUtils.d("propDownloadTime: " + propDownloadTime);
                LogUtils.d("programVersion: " + programVersion);
                LogUtils.d("prefDownloadTime: " + prefDownloadTime);

                // A network load is chosen when the download-time property is set and differs from
                // the one saved by writePreferences, or when the stored program version is missing
                // or differs from getVersion. Example: after invalidateProgramInfo the stored
                // version is null, so the network is used. When all values match, the cache is
                // loaded with the expiry check.
                if (((propDownloadTime != null && !propDownloadTime.equals(prefDownloadTime)) || programVersion == null || !programVersion.equals(getVersion())))
                {
                    LogUtils.d("New version reloading ProgramInfo!");
                    loadProgramInfo();
                }

                else
                {
                    LogUtils.d("Loading ProgramInfo from cache!");
                    loadProgramInfoCache(true);
                }
            }

            catch (Exception e)
            {
                // If the chosen load throws, cached program info is loaded with mode 0, which
                // skips the expiry check. If that also fails, the copy bundled as the pi raw
                // resource is used, and its failure is ignored.
                logger.log(e);
                try
                {
                    byte[] b = cache.get(PROPERTY_PRGI);
                    loadProgramInfo(new ByteArrayInput(b), 0);
                }
                catch (Exception ce)
                {
                    try
                    {
                        InputStream input = MobiTimeApplication.instance.getResources().openRawResource(R.raw.pi);
                        loadProgramInfo(new ByteArrayInput(IOUtils.readByteArray(input)), 0);
                    }
                    catch (Exception e2)
                    {
                    }
                }
            }

            // Icons are requested for every region now in the database, after program info has had
            // its chance to replace the regions.
            List<Region> regions = Region.getRegions(dbHelper);
            fetchRegionBitmaps(regions);

            Region selectedRegionRegion = ActivityX.findRegion(regions, selectedRegion);

            // pick the first starting point whose feature flag the region has
            if (SplashActivity.getStartingPoint(MobiTimeApplication.instance.getBaseContext()) == 0 && selectedRegion != -1)
            {
                // Runs only when the stored starting point is 0 and a region is known. Feature
                // 8196 is tested first, then 2048, and otherwise the planner feature from
                // SplashActivity is used.
                if (ActivityX.regionHasFeature(selectedRegionRegion.features, 8196))
                    SplashActivity.updateStartingPoint(8196);
                else if (ActivityX.regionHasFeature(selectedRegionRegion.features, 2048))
                    SplashActivity.updateStartingPoint(2048);
                else
                    SplashActivity.updateStartingPoint(SplashActivity.getPlannerStartingFeature(selectedRegionRegion.features));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The language code is added to every request as an extra parameter. WeekdayCharacters is
        // rebuilt from two string resources.
        XConnector.setExtraParam(PROPERTY_LANG,
                                 MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());
        WeekdayCharacters.instance = new WeekdayCharacters(MobiTimeApplication.instance.getString(R.string.tr_16_289),
                                                           MobiTimeApplication.instance.getString(R.string.tr_16_290));
    }

    /**
     * A null map is ignored, so the icons from an earlier download stay available.
     */
    private void setRegionImages(HashMap<FetchMultibleResourceTask.FileModel, Object> regionImages)
    {
        if (regionImages == null)
            return;
        synchronized (REGION_IMAGE_LOCK)
        {
            this.regionImages = regionImages;
        }
    }

    /**
     * Reads a migration flag from CONVERTED_STORE; false if it was never set.
     */
    public static boolean hasBeenConverted(String converted_key)
    {
        return ActivityX.readSharedPrefsBoolean(MobiTimeApplication.instance.getBaseContext(), CONVERTED_STORE, converted_key, false);
    }

    /**
     * Writes a migration flag to CONVERTED_STORE.
     */
    public static void saveToConverted(String converted_key, boolean convertedOrNot)
    {
        ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(), CONVERTED_STORE, converted_key, convertedOrNot);
    }

    public Bitmap getRegionImage(int regionId)
    {
        return getRegionImage(regionId, Region.MAIN_ICON_NAME_NORMAL);
    }

    /**
     * Looks the icon up under the lock. Returns null when nothing is stored for this region and
     * name, or when the stored value is not a Bitmap.
     */
    public Bitmap getRegionImage(int regionId, String identifier)
    {
        Bitmap bitmap = null;
        FetchMultibleResourceTask.FileModel fileModel = new FetchMultibleResourceTask.FileModel(regionId, identifier);
        synchronized (REGION_IMAGE_LOCK)
        {
            try
            {
                bitmap = (Bitmap) regionImages.get(fileModel);
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void onDownloaded(HashMap<FetchMultibleResourceTask.FileModel, Object> resultHashMap)
    {
        setRegionImages(resultHashMap);
    }

    /**
     * Called for each downloaded file. BitmapFactory returns null for bytes it cannot decode, and
     * that null is what is returned.
     */
    @Override
    public Object process(byte[] responsePbi) throws Exception
    {
        Bitmap regionImage = BitmapFactory.decodeByteArray(responsePbi, 0, responsePbi.length);
        return regionImage;
    }

    /**
     * Builds one request per region for its normal main icon, cancels any task kept from an
     * earlier call, then starts a new one with this object as both callbacks.
     */
    protected void fetchRegionBitmaps(List<Region> regions)
    {
        FetchMultibleResourceTask.FileModel[] fileModels = new FetchMultibleResourceTask.FileModel[regions.size()];
        for (int i = 0; i < regions.size(); i++)
        {
            Region region = regions.get(i);
            FetchMultibleResourceTask.FileModel fileModel = new FetchMultibleResourceTask.FileModel(region.regionId, Region.MAIN_ICON_NAME_NORMAL);
            fileModels[i] = fileModel;
        }
        if (null != multibleFetchResourceTask)
        {
            multibleFetchResourceTask.cancel(true);
        }
        multibleFetchResourceTask = new FetchMultibleResourceTask(this, this);
        multibleFetchResourceTask.execute(fileModels);
    }

    @Override
    public void connected()
    {
    }

    /**
     * Receives blob tags that readPreferences has no case for; this body does nothing with them.
     */
    protected synchronized void readPreference(int key, ByteArrayInput body)
    {
    }

    /**
     * Stores the UUID in key_uuid of pref_file_main and adds it to every request as an extra
     * parameter. Static synchronized, so calls lock on the class.
     */
    public static synchronized void setUUID(String uuid)
    {
        LogUtils.d("Set uuid: " + uuid);
        ActivityX.saveToPreferences(MobiTimeApplication.instance.getBaseContext(), "pref_file_main", "key_uuid", uuid);
        XConnector.setExtraParam(PROPERTY_UUID, uuid);
    }

    /**
     * Reads pairs of a counted identifier and counted preferences until the body is empty. A parse
     * error stops the loop and keeps the pairs read so far.
     */
    private Hashtable readTimeTablePreferences(ByteArrayInput body)
    {
        Hashtable timeTablePreferences = new Hashtable();
        try
        {
            while (body.remaining() > 0)
            {
                ResourceIdentifier identifier = ResourceIdentifier.getIdentifier(body.readPCountedByteArrayInput());
                TimeTablePreferences ttp = new TimeTablePreferences(body.readPCountedByteArrayInput());
                timeTablePreferences.put(identifier, ttp);
            }
        }
        catch (Exception ignored)
        {
        }
        return timeTablePreferences;
    }

    /**
     * The old format keys preferences by id string, mapped to type 1 identifiers with region -1.
     * An identifier whose used count is 0 takes the count from its preferences.
     */
    private Hashtable readTimeTablePreferencesOld(ByteArrayInput body)
    {
        Hashtable timeTablePreferences = new Hashtable();
        try
        {
            while (body.remaining() > 0)
            {
                String idString = body.readString();
                TimeTablePreferences ttp = new TimeTablePreferences(body.readPCountedByteArrayInput());
                ResourceIdentifier identifier = ResourceIdentifier.getIdentifier(-1, 1, idString);
                timeTablePreferences.put(identifier, ttp);
                if (identifier.used == 0)
                    identifier.used = ttp.used;
            }
        }
        catch (Exception ignored)
        {
        }
        return timeTablePreferences;
    }

    /**
     * Reads counted LayerPoint entries, wrapping each byte array in its own input. Stops at the
     * first failure and returns the points read so far.
     */
    private Vector readStopPoints(ByteArrayInput body)
    {
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
                v.addElement(LayerPoint.readLayerPoint(new ByteArrayInput(body.readPCountedByteArray())));
        }
        catch (Exception ignored)
        {
        }
        return v;
    }

    /**
     * Each counted entry becomes a preview built with -1 and two false flags. Any failure ends
     * reading and keeps the previews read so far.
     */
    private Table readPatternTickets(ByteArrayInput body)
    {
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
            {
                v.add(new PatternTicketPreview(-1, body.readPCountedProtocolBufferInput(), false, false));
            }
        }
        catch (Exception ignored)
        {
        }
        Table t = new Table();
        t.lines = v;
        return t;
    }

    /**
     * Same pattern as the other readers, except that a failure prints its stack trace.
     */
    private Table readJourneyQueries(ByteArrayInput body)
    {
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
            {
                v.addElement(new JourneyQuery(body.readPCountedByteArrayInput()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Table t = new Table();
        t.lines = v;
        return t;
    }

    /**
     * Each counted protocol-buffer entry becomes a TimetableReference; a failure ends reading.
     */
    private Table readTimetableReferences(ByteArrayInput body)
    {
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
            {
                v.addElement(new TimetableReference(body.readPCountedProtocolBufferInput()));
            }
        }
        catch (Exception ignored)
        {
        }
        Table t = new Table();
        t.lines = v;
        return t;
    }

    private Table readTimetableReferencesOld(ByteArrayInput body)
    {
        // skip the old header fields
        body.readU32();
        body.readPCountedString();
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
            {
                // Old entries are read into an empty reference through readOld.
                TimetableReference r = new TimetableReference();
                r.readOld(body.readPCountedByteArrayInput());
                v.addElement(r);
            }
        }
        catch (Exception ignored)
        {
        }
        Table t = new Table();
        t.lines = v;
        return t;
    }

    /**
     * Unlike readStopPoints, the counted input is passed straight to readLayerPoint.
     */
    private Table readStopAreas(ByteArrayInput body)
    {
        Vector v = new Vector();
        try
        {
            while (body.remaining() > 0)
                v.addElement(LayerPoint.readLayerPoint(body.readPCountedByteArrayInput()));
        }
        catch (Exception ignored)
        {
        }
        Table t = new Table();
        t.lines = v;
        return t;
    }

    /**
     * Parses one program-info block. The body is a byte array that is decrypted with the public
     * key spec and then uncompressed. The plain data starts with the expiry, followed by a counted
     * block of keyed sections. Throws when decryption, decompression or the expiry check fails,
     * and callers use that to fall back to another source.
     */
    public synchronized void loadProgramInfo(
            ByteArrayInput body,
            int mode) throws Exception
    {
        popupLinkMessage = null;
        LogUtils.d("LoadProgramInfo");
        byte[] cryptData = XUtils.publicDecrypt(FetchKeySpecsTask.getPublicKeySpec(), body.readByteArray());
        body = new ByteArrayInput(IOUtils.uncompress(cryptData));

        // The expiry is stored in seconds and scaled to milliseconds: a stored 2000 becomes
        // 2,000,000.
        long fullTTL = 1000L * body.readU32();
        // The expiry is enforced only for cached data. Mode 1 checks it, while mode 3 (online) and
        // mode 0 do not. An expired cache throws, and loadProgramInfoCache then fetches from the
        // network.
        if ((mode & MODE_PROGINFO_ONLINE) == 0 && (mode & MODE_PROGINFO_CHECKTTL) != 0)
        {
            if (XUtils.getTime() > fullTTL)
            {
                throw new Exception();
            }
        }

        // Set only after the check, so an expired cache that throws does not replace the current
        // expiry.
        proginfoTTL = fullTTL;
        Vector<Region> newRegions = new Vector<>();
        Vector newTimeZones = new Vector();
        Vector<ResourceAgreement> resourceAgreements = new Vector<>();
        ByteArrayInput rg = body.readPCountedByteArrayInput();
        boolean resourceAgreementsRequired = false;
        // Each section is a tag plus a counted body. A tag with no case is skipped, since its body
        // has already been read.
        while (rg != null && rg.remaining() > 0)
        {
            int key = rg.readUPacked();
            ByteArrayInput body2 = rg.readPCountedByteArrayInput();
            switch (key)
            {
                case PROGINFO_KEY_REGIONS:
                    while (body2.remaining() > 0)
                    {
                        Region region = new Region(body2.readPCountedByteArrayInput());
                        newRegions.addElement(region);
                    }
                    try
                    {
                        MobiTimeDBOpenHelper dbHelper = MobiTimeDBOpenHelper.getInstance();
                        // The whole replacement of stored regions runs under
                        // MobiTimeDBOpenHelper.LOCK.
                        synchronized (MobiTimeDBOpenHelper.LOCK)
                        {
                            List<Region> oldRegions = Region.getRegions(dbHelper);
                            boolean foundOld;
                            // An old region whose id appears in the new list passes its
                            // preferences to the new object. One still unmatched after the last
                            // new region is compared gets cleanUpDeletedRegion. Every old row is
                            // then deleted.
                            for (Region oldRegion : oldRegions)
                            {
                                foundOld = false;
                                for (int i = 0; i < newRegions.size() && !foundOld; i++)
                                {
                                    Region r = newRegions.elementAt(i);
                                    if (oldRegion.regionId == r.regionId)
                                    {
                                        foundOld = true;
                                        r.preferences = oldRegion.preferences;
                                    }
                                    if (i == newRegions.size() - 1 && !foundOld)
                                        oldRegion.cleanUpDeletedRegion(dbHelper);
                                }
                                dbHelper.Delete(oldRegion);
                            }
                            // New regions that inherited no preferences take those found in the
                            // database for their id, or fresh ones, before each region is created.
                            for (int i = 0; i < newRegions.size(); i++)
                            {
                                Region r = newRegions.elementAt(i);
                                if (r.preferences == null)
                                {
                                    RegionPreferences prefs = RegionPreferences.Find(dbHelper.getWritableDatabase(), r.regionId);
                                    if (prefs == null)
                                        prefs = new RegionPreferences(r.regionId);
                                    r.preferences = prefs;
                                }
                                dbHelper.Create(r);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Listeners get the stored selection (-1 if none) and the full new list.
                    int selectedRegion = ActivityX.readFromPrefs("key_region", -1);
                    EventBusPostHelper.post(new NewRegionsFetchedEvent(selectedRegion, newRegions));
                    break;
                case PROGINFO_KEY_VERSION:
                    // Three strings in fixed order: the last version, the required version and its
                    // info text.
                    ActivityX.saveToPrefs("key_last_version", body2.readString());
                    ActivityX.saveToPrefs("key_required_version", body2.readString());
                    ActivityX.saveToPrefs("key_last_version_info", body2.readString());
                    break;
                case PROGINFO_KEY_VALID:
                    while (body2.remaining() > 0)
                    {
                        // Each pair is a type and a time in seconds, scaled to milliseconds.
                        int type = body2.readUPacked();
                        long time = 1000L * body2.readU32();
                        setProgramInfoValid(type, time);
                    }
                    break;
                case PROGINFO_KEY_TABLE_VERIFY:
                    break;
                case PROGINFO_KEY_MAP_USE:
                    break;
                case PROGINFO_KEY_TIME:
                    // Server time is applied only for online loads, since cached data was produced
                    // at an earlier time.
                    if ((mode & MODE_PROGINFO_ONLINE) != 0)
                        XUtils.setServerTime(body2.readS64());
                    break;
                case PROGINFO_KEY_REG:
                    // A null body saves a null register number. The pending flag is cleared only
                    // after an online load.
                    String regId = body2 != null ? ByteArrayInput.getString(body2.readByteArray()) : null;
                    ActivityX.saveToPrefs("key_registernumber", regId);
                    if ((mode & MODE_PROGINFO_ONLINE) != 0)
                        ActivityX.saveToPrefs("key_register_pending", false);
                    break;
                case PROGINFO_KEY_CHANGE_UUID:
                    setUUID(ByteArrayInput.getString(body2.readByteArray()));
                    break;
                // An agreement is kept only if its region id matches a region parsed earlier in
                // this call, which also gives it its region name. Agreements are therefore dropped
                // when the regions section is absent or comes after this one.
                case PROGINFO_RESOURCE_AGREEMENT:
                    while (body2.remaining() > 0)
                    {
                        ProtocolBufferInput agrPbi = body2.readPCountedProtocolBufferInput();
                        if (agrPbi != null)
                        {
                            ResourceAgreement ra = new ResourceAgreement(agrPbi);
                            for (Region r : newRegions)
                            {
                                if (r.regionId == ra.rid.region)
                                {
                                    ra.regionName = r.name;
                                    resourceAgreements.add(ra);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case PROGINFO_RESOURCE_AGREEMENT_REQUIRED:
                    resourceAgreementsRequired = body2.readBoolean();
                    break;
                // Any failure while parsing leaves popupLinkMessage null, and the persisted copy
                // is then cleared below.
                case PROGINFO_POPUP_LINK_MESSAGE:
                    try
                    {
                        ProtocolBufferInput linkPbi = new ProtocolBufferInput(body2.getArray());
                        popupLinkMessage = new PopupLinkMessage(linkPbi);
                    }
                    catch (Throwable t)
                    {
                    }
                    break;
                // Zones are stored as time_zone0, time_zone1 and so on in list order, then
                // committed once.
                case PROGINFO_KEY_TIME_ZONE:
                    while (body2.remaining() > 0)
                    {
                        ProtocolBufferInput trippb = body2.readPCountedProtocolBufferInput();
                        RegionTimeZone rtz = new RegionTimeZone(trippb);
                        newTimeZones.add(rtz);
                    }
                    PbDB prefsTimeZone = new PbDB(MobiTimeApplication.instance, PbDB.NAME.TIME_ZONES);
                    int i = 0;
                    for (RegionTimeZone rtz : (Vector<RegionTimeZone>) newTimeZones)
                    {
                        prefsTimeZone.putProtocolBufferOutput("time_zone" + Integer.toString(i), rtz.getProtocolBufferOutput());
                        i++;
                    }
                    prefsTimeZone.commit();
                    break;
            }
        }

        // Runs on every load, with an empty list when the data had no agreement section.
        new GDPRResourceAgreement(resourceAgreements, resourceAgreementsRequired).saveRids();

        PbDB prefs = new PbDB(PbDB.NAME.PROG_INFO);
        // Persists the popup, or stores null under the same key when there is none.
        if (popupLinkMessage != null)
            prefs.putProtocolBufferOutput("key_popup_link_message", popupLinkMessage.getProtocolBufferOutput());
        else
            prefs.putString("key_popup_link_message", null);
        prefs.commit();

        // The image cache is cleared after each successful parse.
        CachedImage.IMAGE_CACHE.clear();
    }

    private void setProgramInfoValid(int type, long time)
    {

    }

    /**
     * Saves the token only when it is non-null and differs from the stored one. Then, on a
     * background task after 10 seconds, program info is fetched, and createProgByteArrayOutput
     * sends the new token with it.
     */
    public void setDeviceTokenTypeFcm(String fcmToken)
    {
        String oldtoken = ActivityX.readFromPrefs("key_fcm_token", null);
        if (fcmToken != null && !XUtils.equals(oldtoken, fcmToken))
        {
            ActivityX.saveToPrefs("key_fcm_token", fcmToken);
            Async.startWithRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(10000);
                        loadProgramInfo();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds and sends a request, then applies the response. The request holds version 0, the
     * counted client block, and a counted block with each validity identifier's data. The response
     * must start with version 0, followed by counted program info and a counted encrypted validity
     * block.
     */
    public void loadProgramInfo() throws Exception
    {
        ByteArrayOutput body = new ByteArrayOutput();
        body.writeUPacked(PROGINFO_MAIN_REQ_VERSION);
        body.writePCountedByteArrayOutput(createProgByteArrayOutput());

        ByteArrayOutput stores = new ByteArrayOutput();
        Vector ids = ResourceIdentifier.getValidityIdentifiers();
        try
        {
            // The loop has no end test; it ends when nextElement throws NoSuchElementException
            // after the last identifier.
            for (Enumeration e = ids.elements(); ; )
            {
                ResourceIdentifier id = (ResourceIdentifier) e.nextElement();
                stores.writePCountedByteArrayOutput(id.getByteArrayOutput());
            }
        }
        catch (NoSuchElementException e)
        {
        }

        body.writePCountedByteArrayOutput(stores);
        long start = System.currentTimeMillis();
        ByteArrayInput result = load("/cgi/mtc/pi", body.toByteArray());
        LogUtils.d("Loading progInfo took: " + Long.toString(System.currentTimeMillis() - start) + "ms");

        int protocol_version = result.readUPacked();
        if (protocol_version != PROGINFO_MAIN_VERSION)
            throw new Exception("Invalid main version: " + protocol_version);

        ByteArrayInput programInfoInput = result.readPCountedByteArrayInput();
        // Program info is applied first. If it throws, validity, cache and last_load are left
        // untouched and the exception reaches the caller.
        loadProgramInfo(programInfoInput, MODE_PROGINFO_ONLINE | MODE_PROGINFO_CHECKTTL);
        // The validity block is decrypted with the same public key spec and applied to the
        // identifiers that were sent.
        byte[] cryptData = XUtils.publicDecrypt(FetchKeySpecsTask.getPublicKeySpec(), result.readPCountedByteArray());
        ByteArrayInput storeInput = new ByteArrayInput(cryptData);
        ResourceIdentifier.setValidity(ids, storeInput);
        EventBusPostHelper.post(new ResourceValidityUpdatedEvent());

        XConnector.addStat(7, 1);
        // The still-encrypted program info bytes are cached, so a later cache load decrypts them
        // again.
        cache.set(PROPERTY_PRGI, programInfoInput.getArray());

        // Records the load time in memory and in the PROG_INFO store, restarting the hourly reload
        // clock, then rewrites the preferences blob.
        lastProgramInfoLoad = System.currentTimeMillis();
        PbDB prefs = new PbDB(PbDB.NAME.PROG_INFO);
        prefs.putLong("last_load", lastProgramInfoLoad);
        prefs.commit();

        writePreferences();
    }

    /**
     * Builds tag and value entries describing this client. Counted blocks carry the client type,
     * region and token, while platform, version and app id are a tag followed by a bare string.
     * Each entry has its own try, so a failed one is left out.
     */
    public ByteArrayOutput createProgByteArrayOutput() throws Exception
    {
        ByteArrayOutput stats = new ByteArrayOutput();
        stats.writeUPacked(PROGINFO_REQ_VERSION);

        try
        {
            ByteArrayOutput pf = new ByteArrayOutput();
            pf.writeUPacked(CLIENT_TYPE_ANDROID);
            stats.writeUPacked(PROGINFO_REQ_CLIENT_TYPE);
            stats.writePCountedByteArrayOutput(pf);
        }
        catch (Throwable t)
        {
        }

        // The client region is sent only when the rclient property exists. The region property is
        // parsed before anything is written, so a bad number adds nothing.
        if (MobiTimeApplication.getAppProperty(MobiTimeApplication.instance.getApplicationContext(), PROPERTY_RCLIENT) != null)
        {
            try
            {
                ByteArrayOutput prefs = new ByteArrayOutput();
                prefs.writeUPacked(Integer.parseInt(MobiTimeApplication.getAppProperty(MobiTimeApplication.instance.getApplicationContext(), PROPERTY_REGION)));
                stats.writeUPacked(PROGINFO_REQ_CLIENT_REGION);
                stats.writePCountedByteArrayOutput(prefs);
            }
            catch (Throwable t)
            {
            }
        }

        try
        {
            String fcmToken = ActivityX.readFromPrefs("key_fcm_token", null);
            // This entry is written whenever the tag write succeeds. Its block holds the FCM type
            // and the token, or is empty when no token is stored.
            stats.writeUPacked(PROGINFO_REQ_HAS_CHANGE_UUID);
            ByteArrayOutput pb = new ByteArrayOutput();

            LogUtils.d(fcmToken);

            if (fcmToken != null)
            {
                pb.writeUPacked(DEVICE_TOKEN_TYPE_FCM);
                pb.writeString(fcmToken);
            }

            stats.writePCountedByteArrayOutput(pb);
        }
        catch (Exception e)
        {
        }

        try
        {
            // The platform string is "Android/" followed by the build fingerprint.
            String x = "Android/" + Build.FINGERPRINT;
            stats.writeUPacked(PROGINFO_REQ_PLATFORM);
            stats.writeString(x);
        }
        catch (Throwable t)
        {
        }
        try
        {
            String x = getVersion();
            stats.writeUPacked(PROGINFO_REQ_CLIENT_VERSION);
            stats.writeString(x);
        }

        catch (Throwable t)
        {
        }
        try
        {
            String x = getApplicationId();
            stats.writeUPacked(PROGINFO_REQ_APP_ID);
            stats.writeString(x);
        }
        catch (Throwable t)
        {
        }
        return stats;
    }

    public static String getApplicationId()
    {
        return "se.obvonia.android.mobitime.r.ac";
    }

    /**
     * Sends the body to the given path through XConnector and wraps the reply for reading.
     */
    private static ByteArrayInput load(String uri, byte[] body) throws Exception
    {
        return new ByteArrayInput(XConnector.load(uri, body));
    }

    public static String getVersion()
    {
        return "4.2.47";
    }

    /**
     * Loads cached program info with or without the expiry check. Any failure, such as no cache or
     * expired data, falls through to a network load, and that load's own failure is thrown.
     */
    public void loadProgramInfoCache(boolean checkTimeToLive) throws Exception
    {
        try
        {
            byte[] b = cache.get(PROPERTY_PRGI);
            loadProgramInfo(new ByteArrayInput(b),
                            checkTimeToLive ? MODE_PROGINFO_CHECKTTL : MODE_PROGINFO_NONE);
        }
        catch (Exception ce)
        {
            loadProgramInfo();
        }
    }

    /**
     * Finds a ticket preview in the ticketpreviews table by session, building it from the cursor
     * through the factory. A null session returns null without a query.
     */
    public PatternTicketPreview getPatternTicketPreview(String session)
    {
        if (session != null)
        {
            return (PatternTicketPreview) MobiTimeDBOpenHelper.getInstance().Find("ticketpreviews", "session = ?",
                                                                                  new String[]{session}, new MobiTimeDBOpenHelper.IDBFactory()
                    {
                        @Override
                        public String[] getColums()
                        {
                            return PatternTicketPreview.COLUMS;
                        }

                        @Override
                        public DBItem Construct(SQLiteDatabase db, Cursor c)
                        {
                            return new PatternTicketPreview(db, c);
                        }
                    });
        }
        return null;
    }

    /**
     * Public entry point that reads preferences and loads program info.
     */
    public void load() throws Exception
    {
        readPreferences();
    }

    /**
     * Setting the last load to 0 makes the hour test in autoLoadProgramInfo true on its next call.
     */
    public void resetProgramInfoTimer()
    {
        lastProgramInfoLoad = 0L;
    }

    public void reloadLoadProginfo()
    {
        onFetchProgramInfo();
    }

    /**
     * Starts a fetch thread only if none is running and a reload is due. The thread tests again
     * before fetching and clears the field in finally, even after an error.
     */
    private void onFetchProgramInfo()
    {
        synchronized (this)
        {
            if (autoCheckThread == null && autoLoadProgramInfo())
            {
                autoCheckThread = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            if (autoLoadProgramInfo())
                            {
                                LogUtils.d("Reloading proginfo...");
                                loadProgramInfo();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            autoCheckThread = null;
                        }
                    }
                };
                autoCheckThread.start();
            }
        }
    }

    private static boolean autoReloadEnabled = true;

    /**
     * Starts at most one background loop. Each pass sleeps 30 seconds and computes the time left
     * until an hour has passed since the last load. If a reload is due it triggers a fetch and
     * starts the next pass; otherwise it sleeps out the remainder and then triggers one. Example:
     * if the last load was 20 minutes before the check, wait is 40 minutes.
     */
    private void startReloadThread()
    {
        synchronized (this)
        {
            if (reloadThread == null)
            {
                LogUtils.d("startAutoChecker");
                reloadThread = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            while (autoReloadEnabled)
                            {
                                sleep(AUTO_LOAD_WAIT);
                                final long now = System.currentTimeMillis();
                                // Computed before the check. When the expiry alone makes a reload
                                // due, wait can still be positive, and the continue skips the long
                                // sleep.
                                final long wait = lastProgramInfoLoad + MAX_PROGINFO_LOAD - now;
                                if (autoLoadProgramInfo())
                                {
                                    onFetchProgramInfo();
                                    continue;
                                }
                                if (wait > 0)
                                {
                                    sleep(wait);
                                    onFetchProgramInfo();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            // Cleared on exit so that startAutoChecker can start a new loop;
                            // stopAutoChecker clears it as well.
                            reloadThread = null;
                        }
                    }
                };
                reloadThread.start();
            }
        }
    }

    /**
     * Delegates to startReloadThread; calling it while a loop runs does nothing.
     */
    public void startAutoChecker()
    {
        synchronized (this)
        {
            startReloadThread();
        }
    }

    /**
     * Interrupting the sleep makes the loop end through its catch. The field is cleared at once,
     * so a later start can create a new thread.
     */
    public void stopAutoChecker()
    {
        synchronized (this)
        {
            if (reloadThread != null)
            {
                reloadThread.interrupt();
                reloadThread = null;
                LogUtils.d("stopAutoChecker");
            }
        }
    }

    /**
     * A reload is due when more than an hour has passed since the last load by the device clock,
     * or when server time is past the program-info expiry. Example: after resetProgramInfoTimer
     * the last load is 0, so the hour test passes.
     */
    private boolean autoLoadProgramInfo()
    {
        if (System.currentTimeMillis() > lastProgramInfoLoad + MAX_PROGINFO_LOAD)
        {
            return true;
        }
        return XUtils.getTime() > proginfoTTL;
    }

    /**
     * Starts a fetch at once, without testing whether a reload is due or a thread is already
     * running, and stores the new thread in autoCheckThread.
     */
    public void forceReload()
    {
        synchronized (this)
        {
            autoCheckThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        LogUtils.d("Reloading proginfo...");
                        loadProgramInfo();
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        autoCheckThread = null;
                    }
                }
            };
            autoCheckThread.start();
        }
    }

}
