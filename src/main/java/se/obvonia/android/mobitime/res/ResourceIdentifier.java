/*
 * Identifies a downloadable resource by region, type and name, and serves its bytes from a file
 * cache or from the server. A static table interns identifiers so that equal region/type/name
 * triples share one object, and it holds each identifier's validity, whose checksum decides
 * whether the cached copy is current. Validity arrives from setValidity, from server downloads, or
 * from the saved form that getPrefsByteArrayOutput writes and setPrefsByteArrayInput restores.
 * Reads try the cache first and fall back to the server, which refreshes the validity, stores the
 * data and persists the table.
 */
package se.obvonia.android.mobitime.res;

import android.util.Log;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.tasks.WriteResourceIdentifiersTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class ResourceIdentifier implements Serializable {

    /**
     * Called by setValidity for each identifier whose validity differs from the one it held
     * before.
     */
    public interface IOnResourceChanged {
        void onResourceChanged(ResourceIdentifier resourceIdentifier);
    }

    /**
     * There is one static listener; setting a new one replaces the previous one.
     */
    private static IOnResourceChanged onResouceChangedListener;

    public static void setOnResourceChangedListener(IOnResourceChanged onResouceChangedListener) {
        ResourceIdentifier.onResouceChangedListener = onResouceChangedListener;
    }

    /**
     * Maps each identifier to itself so a lookup by an equal key returns the registered instance;
     * keys compare by region, type and id only.
     */
    private static Hashtable allrids = new Hashtable();

    public static final int REGION_ALL = -1;

    public static final int TYPE_FILE = 0;
    public static final int TYPE_TIMETABLE = 1;
    public static final int TYPE_STOPAREA_LIST = 2;
    public static final int TYPE_TIMETABLE_MAP_PATH_RT90 = 3;
    public static final int TYPE_TIMETABLE_MAP_PATH_WGS84 = 4;
    public static final int TYPE_STOP_TIMETABLE = 5;
    public static final int TYPE_TIMETABLE2 = 6;
    public static final int TYPE_MAP = 64;
    public static final int TYPE_STOPAREA_LAYER = 65;

    public static final FileCache cache = new FileCache("VR");
    private static byte test = 0;

    /**
     * Returns the registered identifier for the triple, creating and registering it on first use;
     * later calls with the same triple return that same object, with whatever validity it holds.
     */
    public static ResourceIdentifier getIdentifier(int region, int type, String id) {
        return getResourceIdentifier(new ResourceIdentifier(region, type, id));
    }

    /**
     * Reads region and type as unsigned packed ints, then the name, in that order.
     */
    public static ResourceIdentifier getIdentifier(ByteArrayInput bai) {
        return getIdentifier(bai.readUPacked(), bai.readUPacked(), bai.readString());
    }

    private static ResourceIdentifier getResourceIdentifier(final ResourceIdentifier findme) {
        synchronized (ResourceIdentifier.class) {
            ResourceIdentifier existing;
            // The check and the insert happen under one lock, so two threads cannot register
            // different objects for the same key.
            if ((existing = (ResourceIdentifier) allrids.get(findme)) == null) {
                allrids.put(findme, findme);
                return findme;
            }
            return existing;
        }
    }

    /**
     * Pairs each identifier in ids, in order, with the next count-prefixed validity block of bai.
     * The loop ends by exception: NoSuchElementException when ids is exhausted, while an
     * IndexOutOfBoundsException during reading also ends it and leaves the identifier being read
     * and any later ones unchanged.
     */
    public static void setValidity(Vector ids, ByteArrayInput bai) {
        synchronized (ResourceIdentifier.class) {
            Hashtable allrids = ResourceIdentifier.allrids;
            try {
                Enumeration e = ids.elements();
                while (true) {
                    boolean updated;
                    final ResourceIdentifier nxt = (ResourceIdentifier) e.nextElement();
                    Object validity = ResourceValidity.readValidityInput(bai.readPCountedByteArrayInput());

                    updated = !XUtils.equals(nxt.validity, validity);
                    nxt.validity = validity;
                    // Storing nxt as the value makes later lookups for its key return this object,
                    // even when it was not the registered instance.
                    allrids.put(nxt, nxt);
                    // The listener runs while the class lock is held, so it must not wait on
                    // another thread that needs this table.
                    if (updated) {
                        LogUtils.d("Rid", "Resource changed: " + nxt.getKey() );
                        if (onResouceChangedListener != null) {
                            onResouceChangedListener.onResourceChanged(nxt);
                        }
                    }
                }
            } catch (NoSuchElementException nex) {
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Collects every registered identifier that has a validity; identifiers with none are skipped.
     */
    public static Vector getValidityIdentifiers() {
        synchronized (ResourceIdentifier.class) {
            final Hashtable allrids = ResourceIdentifier.allrids;
            final Vector identifiers = new Vector(allrids.size());
            try {
                for (Enumeration e = allrids.keys(); ; ) {
                    final ResourceIdentifier nxt = (ResourceIdentifier) e.nextElement();
                    if (nxt.validity != null) {
                        identifiers.addElement(nxt);
                    }
                }
            } catch (NoSuchElementException nex) {
            }
            return identifiers;
        }
    }

    /**
     * Each entry is a count-prefixed block holding the count-prefixed identifier, including its
     * used counter, followed by one count-prefixed block per validity. Identifiers without
     * validity are not written. setPrefsByteArrayInput reads this format back.
     */
    public static ByteArrayOutput getPrefsByteArrayOutput() {
        final ByteArrayOutput m = new ByteArrayOutput();
        synchronized (ResourceIdentifier.class) {
            try {
                for (Enumeration e = allrids.keys(); ; ) {
                    final ResourceIdentifier id = (ResourceIdentifier) e.nextElement();
                    final Object validity = id.validity;
                    if (validity != null) {
                        final ByteArrayOutput entry = new ByteArrayOutput();
                        entry.writePCountedByteArrayOutput(id.getByteArrayOutput());
                        if (validity instanceof ResourceValidity) {
                            entry.writePCountedByteArrayOutput(((ResourceValidity) validity).getByteArrayOutput());
                        } else if (validity instanceof ResourceValidity[]) {
                            // The array is walked until indexing past its end throws, which ends
                            // the loop.
                            int i = 0;
                            try {
                                final ResourceValidity[] rvs = (ResourceValidity[]) validity;
                                while (true) {
                                    entry.writePCountedByteArrayOutput(rvs[i++].getByteArrayOutput());
                                }
                            } catch (ArrayIndexOutOfBoundsException ignored) {
                            }
                        }
                        m.writePCountedByteArrayOutput(entry);
                    }
                }
            } catch (NoSuchElementException nex) {
            }
        }
        return m;
    }

    /**
     * Rebuilds the table from getPrefsByteArrayOutput data and swaps it in whole, discarding all
     * identifiers registered before, so later getIdentifier calls return the loaded objects.
     */
    public static void setPrefsByteArrayInput(ByteArrayInput m) {
        final Hashtable allrids = new Hashtable();
        while (m.remaining() > 0) {
            final ByteArrayInput entry = m.readPCountedByteArrayInput();
            final ResourceIdentifier id = new ResourceIdentifier(entry.readPCountedByteArrayInput());
            id.validity = ResourceValidity.readValidityInput(entry);
            allrids.put(id, id);
        }
        ResourceIdentifier.allrids = allrids;
    }

    /**
     * Copies the identifier with its used count and with fresh validity objects from
     * ResourceValidity.newInstance; the copy is not registered in the table.
     */
    public ResourceIdentifier newInstance() {
        final ResourceIdentifier r = new ResourceIdentifier(region, type, id);
        r.used = used;

        final Object validity = this.validity;
        if (validity instanceof ResourceValidity) {
            r.validity = ((ResourceValidity) validity).newInstance();
        } else if (validity instanceof ResourceValidity[]) {
            final ResourceValidity[] old = (ResourceValidity[]) validity;
            final ResourceValidity[] newinst = new ResourceValidity[old.length];
            for (int i = 0; i < old.length; i++) {
                newinst[i] = old[i].newInstance();
            }
            r.validity = newinst;
        }
        return r;
    }

    public ResourceIdentifier(int region, int type, String id) {
        this.region = region;
        this.type = type;
        this.id = id;
    }

    /**
     * Reads the layout that getByteArrayOutput writes, including used.
     */
    protected ResourceIdentifier(ByteArrayInput bai) {
        region = bai.readUPacked();
        type = bai.readUPacked();
        id = bai.readString();
        used = bai.readS64();
    }

    /**
     * Missing fields default to REGION_ALL, TYPE_FILE and a used count of 0.
     */
    public ResourceIdentifier(ProtocolBufferInput pbi) {
        region = pbi.getInt32(1, REGION_ALL);
        type = pbi.getInt32(2, TYPE_FILE);
        id = pbi.getString(3);
        used = pbi.getInt64(4, 0);
    }

    /**
     * Picks the validity in force at time, where 0 means now. For an array it returns the first
     * entry whose endtime is at or after time. For example, with end times 100 and 200, time 150
     * gives the second entry, while time 300 runs off the end, where the caught exception leaves
     * the last entry in rv. An empty array yields null, and no validity at all throws
     * IllegalArgumentException.
     */
    public ResourceValidity getValidity(long time) {
        synchronized (ResourceIdentifier.class) {
            final Object validity = this.validity;
            if (validity instanceof ResourceValidity) {
                return (ResourceValidity) validity;
            } else if (validity instanceof ResourceValidity[]) {
                ResourceValidity rv = null;
                int i = 0;
                try {
                    final ResourceValidity[] rvs = (ResourceValidity[]) validity;
                    if (time == 0) {
                        time = XUtils.getTime();
                    }
                    while (time > (rv = rvs[i++]).endtime) ;
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
                return rv;
            }
        }
        throw new IllegalArgumentException("Resource by the name of: " + id + " could not be verified!");
    }

    public byte[] getValidityChecksum(long time) {
        final ResourceValidity rv = getValidity(time);
        // Null when the validity array is empty; a missing validity already throws in getValidity.
        return rv != null ? rv.checksum : null;
    }

    public boolean isResourceValid(long time, byte[] checksum) {
        if (checksum == null) {
            throw new IllegalArgumentException();
        }
        return XUtils.equals(checksum, getValidityChecksum(time));
    }

    public byte[] getResource() throws Exception {
        return getResource(0);
    }

    public byte[] getResourceLocalOrThrow(long time) throws Exception {
        return getResourceLocalOrThrow(getKey(), time);
    }

    /**
     * A cache entry holds a count-prefixed checksum followed by the data, which is returned only
     * when that checksum equals the current validity checksum, and each hit increments used. A
     * checksum equal to EMPTY_VALIDITY stands for an empty resource and yields null. A mismatch,
     * or any failure while reading the entry, ends in an exception that callers treat as a cache
     * miss.
     */
    private byte[] getResourceLocalOrThrow(String key, long time) throws Exception {
        // Try localy
        ByteArrayInput bai = new ByteArrayInput(cache.get(key));
        final byte[] localChecksum = bai.readPCountedByteArray();
        final byte[] checksum = getValidityChecksum(time);

        if (XUtils.equals(checksum, localChecksum)) {
            used++;
            if (XUtils.equals(ResourceValidity.EMPTY_VALIDITY, checksum)) {
                return null;
            }
            LogUtils.d("Rid", "Found localy: " + key);
            return bai.readByteArray();

        } else {
            LogUtils.d("Rid", "Not Found localy: " + key);
            throw new Exception("Resource not found localy");
        }
    }

    /**
     * Any local failure, including a stale checksum or a missing validity, falls through to a
     * download of the current version, which is stored back in the cache.
     */
    public byte[] getResource(long time) throws Exception {
        String key = getKey();
        try {
            return getResourceLocalOrThrow(time);
        } catch (Exception e) {
            LogUtils.d("Rid", "Not found localy try online: " + key);
            return getResourceFromServer(key, time, true);
        }
    }

    /**
     * Works like getResource but with a separate cache entry: the cache is looked up and filled
     * under cacheSuffix, while the server request still uses getKey().
     */
    public byte[] getResourceForKey(String cacheSuffix, long time) throws Exception {
        String key = getKey();
        try {
            // Try localy
            ByteArrayInput bai = new ByteArrayInput(cache.get(cacheSuffix));
            final byte[] localChecksum = bai.readPCountedByteArray();
            final byte[] checksum = getValidityChecksum(time);

            if (XUtils.equals(checksum, localChecksum)) {
                used++;
                if (XUtils.equals(ResourceValidity.EMPTY_VALIDITY, checksum)) {
                    return null;
                }
                LogUtils.d("Rid", "Found localy: " + cacheSuffix);
                return bai.readByteArray();

            } else {
                LogUtils.d("Rid", "Not Found localy: " + cacheSuffix);
                throw new Exception("Resource not found localy");
            }
        } catch (Exception e) {
            LogUtils.d("Rid", "Not found localy try online: " + cacheSuffix);
            return getResourceFromServer(key, cacheSuffix, time, true);
        }
    }

    /**
     * Uses the given string both as the cache entry and as the key sent to the server.
     */
    public byte[] getResource(String cache, long time) throws Exception {
        try {
            return getResourceLocalOrThrow(cache, time);
        } catch (Exception e) {
            Log.d("Rid", "Not found localy try online: " + cache);
            return getResourceFromServer(cache, time, true);
        }
    }

    private static final String BASEURI = "/cgi/mtc/res";

    public byte[] getResourceFromServer() throws Exception {
        return getResourceFromServer(0);
    }

    public byte[] getResourceFromServer(long time) throws Exception {
        return getResourceFromServer(getKey(), time, true);
    }

    public byte[] getResourceFromServer(long time, boolean store) throws Exception {
        return getResourceFromServer(getKey(), time, store);
    }

    /**
     * Requests BASEURI?key=<url-encoded key> and adds &time= only for a non-zero time. The reply
     * starts with a count-prefixed validity block, which replaces this identifier's validity when
     * present, followed by data in the cache entry format. Only current data (time 0 with store
     * set) is cached, so a past version never overwrites it. Afterwards used is incremented and
     * the identifier is re-registered and persisted.
     */
    private byte[] getResourceFromServer(String key, String cacheKey, long time, boolean store) throws Exception {
        StringBuffer uri = new StringBuffer(BASEURI);
        uri.append("?key=");
        uri.append(StringUtils.urlEncode(key));
        if (time != 0) {
            uri.append("&time=");
            uri.append(time);
        }

        ByteArrayInput bai = new ByteArrayInput(XConnector.load(uri.toString()));
        ByteArrayInput pcountedByteArrayInput = bai.readPCountedByteArrayInput();
        if (pcountedByteArrayInput != null) {
            Object validity = pcountedByteArrayInput;
            this.validity = ResourceValidity.readValidityInput((ByteArrayInput) validity);
        }

        byte[] data = bai.readByteArray();
        if (store && time == 0) {
            cache.set(cacheKey, data);
        }
        // The stored data starts with its own checksum, which is used here only to detect
        // EMPTY_VALIDITY and return null.
        bai = new ByteArrayInput(data);
        data = bai.readPCountedByteArray();
        used++;
        updateIdentifier();
        if (XUtils.equals(ResourceValidity.EMPTY_VALIDITY, data)) {
            return null;
        }
        return bai.readByteArray();
    }

    private byte[] getResourceFromServer(String key, long time, boolean store) throws Exception {
        return getResourceFromServer(key, key, time, store);
    }


    /**
     * Removing before putting makes this object the table key and not only the value; the
     * identifiers are then written out synchronously while the lock is held.
     */
    private void updateIdentifier() {
        synchronized (ResourceIdentifier.class) {
            Log.d("Rid", "Update resource identifier");
            allrids.remove(this);
            allrids.put(this, this);
            new WriteResourceIdentifiersTask().doWorkSync();
        }
    }

    public void remove() {
        synchronized (ResourceIdentifier.class) {
            allrids.remove(this);
        }
    }

    /**
     * Clears the cache entry under getKey() by setting it to null, then unregisters the
     * identifier.
     */
    public static void removeResource(ResourceIdentifier r) throws Exception {
        cache.set(r.getKey(), null);
        r.remove();
    }

    public String getKey() {
        return getKey("");
    }

    /**
     * Builds region/type/id followed by extra, writing ALL for REGION_ALL. For example, region 5,
     * type 1 and id abc give 5/1/abc, and region -1 with type 0 gives ALL/0/abc.
     */
    public String getKey(String extra){
        final StringBuffer key = new StringBuffer();
        if (region == REGION_ALL) {
            key.append("ALL");
        } else {
            key.append(region);
        }
        key.append('/');
        key.append(type);
        key.append('/');
        key.append(id);
        key.append(extra);

        return key.toString();
    }

    /**
     * used is written last, after region, type and id, matching the byte constructor.
     */
    public ByteArrayOutput getByteArrayOutput() {
        final ByteArrayOutput m = new ByteArrayOutput();
        m.writeUPacked(region);
        m.writeUPacked(type);
        m.writeString(id);
        m.writeS64(used);
        return m;
    }

    /**
     * Region and type are omitted when they hold the defaults that the protocol buffer constructor
     * assumes, and used is not written.
     */
    public ProtocolBufferOutput getProtocolBufferOutput() {
        ProtocolBufferOutput pbo = new ProtocolBufferOutput();
        pbo.writeIfNotDefault(1, region, REGION_ALL);
        pbo.writeIfNotDefault(2, type, TYPE_FILE);
        pbo.write(3, id);
        return pbo;
    }

    /**
     * Uses the same three fields as equals, so equal identifiers hash alike; used and validity
     * take no part.
     */
    public int hashCode() {
        return region ^ type ^ (id != null ? id.hashCode() : 0);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ResourceIdentifier) {
            final ResourceIdentifier rid = (ResourceIdentifier) obj;
            return (this.region == rid.region &&
                    this.type == rid.type &&
                    XUtils.equals(this.id, rid.id));
        }
        return false;
    }

    /**
     * Incremented on each cache hit and on each download; ignored by equals and hashCode.
     */
    public long used;
    public int region;
    public int type;
    public String id;
    /**
     * Holds null, one ResourceValidity or a ResourceValidity array; any other value makes
     * getValidity throw.
     */
    public Object validity;

    /**
     * Protocol buffer field numbers matching those read by the ProtocolBufferInput constructor.
     */
    public static final int KEY_REGION_ID = 1;
    public static final int KEY_TYPE = 2;
    public static final int KEY_ID = 3;
    public static final int KEY_USED = 4;

    public String toString() {
        return getKey() + " " + used;
    }

}
