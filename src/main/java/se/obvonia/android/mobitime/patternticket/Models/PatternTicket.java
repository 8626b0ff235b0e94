/*
 * Decrypts a ticket blob with the public key spec from FetchKeySpecsTask, uncompresses it and
 * reads its numbered fields into public state: validity times, region text, barcode data, temporal
 * intervals, embedded files, time slices per slice type and overlay layers. Drawing code asks
 * findTimeSlice for the slice in force at a time, and the layers then pull images through
 * getImage, getSVG, getSVGBitmap and getBarcodeBitmap. Raw files are decoded lazily into
 * fileObjects, and sized renderings are cached in bitmaps under each layer's cache key.
 * createMatrixBarcode marks the barcode for redraw on the next getBarcodeBitmap call, and cleanUp
 * recycles every cached rendering.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVGParser;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashMap;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.AndroidMatrixBarcodeDrawer;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.MatrixBarcode;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeConfig;
import se.obvonia.android.mobitime.patternticket.Barcode.Models.PatternTicketBarcodeV2Dynamic;
import se.obvonia.android.mobitime.tasks.FetchKeySpecsTask;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.XUtils;

public class PatternTicket implements Serializable {
    public static final int COLOR_INVALID_BACKGROUND = 0xffff0000;
    public static final int COLOR_INVALID_TEXT = 0xff000000;

    public static final int CLIENT_FEATURE_BARCODE = 1;
    public static final int FILE_INDEX_BARCODE = -1;
    public static final int SHORT_ID_DEFAULT = -1;

    public static final byte VERSION = 1;

    /**
     * Slice type values are indexes into slices, and TIME_SLICE_TYPE_COUNT sizes that array, so a
     * new type must stay below the count and the count must grow with it.
     */
    public static final byte TIME_SLICE_TYPE_ONLINE = 0;
    public static final byte TIME_SLICE_TYPE_OFFLINE = 1;
    public static final byte TIME_SLICE_TYPE_INVALID = 2;
    public static final byte TIME_SLICE_TYPE_BEFORE = 3;

    public static final byte TIME_SLICE_TYPE_INACTIVE = 4;
    public static final byte TIME_SLICE_TYPE_TEMPORAL_INVALID = 5;
    public static final byte TIME_SLICE_TYPE_COUNT = 6;

    /**
     * Overlay values are indexes into overlays and OVERLAY_COUNT is its length, matching the three
     * parseOverlay calls in the constructor.
     */
    public static final byte OVERLAY_INVALID = 0;
    public static final byte OVERLAY_VERIFIED = 1;
    public static final byte OVERLAY_REFUNDED = 2;
    public static final byte OVERLAY_COUNT = 3;

    /**
     * KEY_ constants are the field numbers read from the decoded ticket message by the constructor
     * and the parse helpers.
     */
    public static final byte KEY_VERSION = 1;
    public static final byte KEY_SESSION = 2;

    public static final byte KEY_VALID_START = 3;
    public static final byte KEY_VALID_END   = 4;
    public static final byte KEY_VALID_TEXT  = 5;

    public static final byte KEY_FLAGS            = 6;
    public static final byte KEY_REGION           = 7;
    public static final byte KEY_PRICE            = 8;
    public static final byte KEY_DESC             = 9;
    public static final byte KEY_MATRIX_BARCODE   = 10;
    public static final byte KEY_ORDERNR          = 11;
    public static final byte KEY_SHORTID          = 12;
    public static final byte KEY_ZONE_LINE        = 13;
    public static final byte KEY_REGION_NAME      = 14;
    public static final byte KEY_REGION_ORGNR     = 15;
    public static final byte KEY_ORDER_TYPE       = 16;
    public static final byte KEY_JOURNEY_NEW      = 17;
    public static final byte KEY_JOURNEY          = 18;
    public static final byte KEY_MATRIX_BARCODE_CONTENTS = 20;
    public static final byte KEY_MATRIX_BARCODE_CONFIGURATION = 21;
    public static final byte KEY_CREDIT_BEFORE    = 23;
    public static final byte KEY_DATA_ENDTIME     = 24;
    public static final byte KEY_ACTIVATE_BEFORE  = 25;
    public static final byte KEY_REAL_LAST_ACTIVATION = 26;
    public static final byte KEY_TEMPORAL_INTERVAL = 62;
    public static final byte KEY_TEMPORAL_SHORT_DESC = 63;
    public static final byte KEY_TEMPORAL_LONG_DESC = 64;
    public static final byte KEY_DATA_VERSION     = 54;
    public static final byte KEY_CTIME            = 55;
    public static final byte KEY_EXPIRE_DURATION  = 51;
    public static final byte KEY_INACTIVE_TICKET  = 52;
    public static final byte KEY_MAX_ACTIVATION_LIMT  = 58;

    public static final byte KEY_FILE             = 34;

    public static final byte KEY_SLICE_ONLINE     = 33;

    public static final byte KEY_SLICE_OFFLINE    = 36;
    public static final byte KEY_SLICE_INVALID    = 37;
    public static final byte KEY_SLICE_BEFORE     = 41;
    public static final byte KEY_SLICE_INACTIVE	= 43;
    public static final byte KEY_SLICE_TEMPORAL_INVALID	= 45;

    public static final byte KEY_OVERLAY_INVALID       = 38;
    public static final byte KEY_OVERLAY_VERIFIED      = 39;
    public static final byte KEY_OVERLAY_REFUNDED      = 40;

    public static final byte KEY_SOUTH_KEEP_LINES = 35;

    public static final byte KEY_VALID_COUNT  = 49;
    public static final byte KEY_VALID_USED   = 50;


    public static final byte FLAG_EXPIRED = 1;
    public static final byte FLAG_CREDIT  = 2;

    public static final byte ACTIVATION_TYPE_NONE = 0x0;
    public static final byte ACTIVATION_TYPE_MANUAL = 0x1;
    public static final byte ACTIVATION_TYPE_IN_VEHICLE = 0x2;


    /**
     * Set by createMatrixBarcode and cleared by the next getBarcodeBitmap call that finds it set,
     * which then redraws into a new bitmap instead of reusing the cached one.
     */
    private boolean barcodeIsDirty;
    public Journey journey;
    public byte[][] files;

    /**
     * Holds scaled, SVG-rendered and barcode bitmaps keyed by the layer's cache key, so each
     * layer, file and size combination is rendered only once.
     */
    private HashMap<PatternLayerImageCacheKey, Bitmap> bitmaps =
            new HashMap<PatternLayerImageCacheKey, Bitmap>();

    // time slices
    public PatternTimeSlice[][] slices = new PatternTimeSlice[TIME_SLICE_TYPE_COUNT][];

    public PatternLayer[] overlays = new PatternLayer[OVERLAY_COUNT];

    // billet info
    public long creditBeforeTime;
    public long data_endime;
    public long activate_before;
    public long realLastActivation;

    // preview
    public PatternTicketPreview preview;

    public String[] zoneLines;
    public String regionName;
    public String regionOrgnr;
    public long expireDuration;

    public int shortid;
    public int southKeepLines;

    /**
     * Shares its index with files: once a file is decoded, the decoded Bitmap or SVG is stored
     * here and the raw bytes in files are cleared.
     */
    private Object[] fileObjects;

    public MatrixBarcode matrixBarcode;

    public byte[] matrixBarcodeContents;
    public PatternTicketBarcodeConfig matrixBarcodeConfig;

    public byte[] dataVersion;

    public PTLogEvent lastVerifyLogEvent;

    public int activation_type = ACTIVATION_TYPE_NONE;

    public Interval[] temporalInterval;

    public String temporalLongDesc;
    public String temporalShortDesc;

    /**
     * Strictly before activate_before, which is 0 when the ticket carries no such field.
     */
    public boolean canBeActivated() {
        return XUtils.getTime() < activate_before;
    }

    public boolean isActivatedInVehicle() {
        return ACTIVATION_TYPE_IN_VEHICLE == activation_type;
    }

    /**
     * Intervals are half-open: with an interval from 1000 to 1060, time 1000 is valid but 1060 is
     * not. A null or empty list places no temporal limit, so any time is valid.
     */
    public boolean temporalIsValid(long currentTime) {
        if(temporalInterval == null || temporalInterval.length == 0) {
            return true;
        }

        for(Interval i : temporalInterval) {
            if(currentTime >= i.getStart() && currentTime < i.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The incoming preview only supplies its id; the rest of the preview is parsed again from the
     * decrypted root. Decryption, decompression or a required parse step failing makes the
     * constructor throw.
     */
    public PatternTicket(PatternTicketPreview preview, byte[] t) throws Exception {
        byte[] d = IOUtils.uncompress(
                XUtils.publicDecryptNew(FetchKeySpecsTask.getPublicKeySpec(), t));
        ProtocolBufferInput root = new ProtocolBufferInput(d);
        this.preview = new PatternTicketPreview(preview.id, root);

        this.expireDuration = root.getInt64(KEY_EXPIRE_DURATION, 0);

        // -1 when absent, which makes getIDText and getIDTextSimplex leave out the short id.
        this.shortid = root.getInt32(KEY_SHORTID, SHORT_ID_DEFAULT);

        this.matrixBarcode = (new MatrixBarcode(
                root.getProtocolBufferInput(KEY_MATRIX_BARCODE)));
        this.matrixBarcodeContents = root.getByteArray(KEY_MATRIX_BARCODE_CONTENTS);
        // The configuration is optional; without it matrixBarcodeConfig stays null, and
        // createMatrixBarcode depends on it being set.
        ProtocolBufferInput t2 = root.getProtocolBufferInput(KEY_MATRIX_BARCODE_CONFIGURATION);
        if(t2 != null) {
            this.matrixBarcodeConfig = new PatternTicketBarcodeConfig(t2);
        }

        this.southKeepLines = root.getInt32(KEY_SOUTH_KEEP_LINES, 0);

        this.zoneLines = root.getStringArray(KEY_ZONE_LINE);
        this.regionName = root.getString(KEY_REGION_NAME);
        this.regionOrgnr = root.getString(KEY_REGION_ORGNR);

        this.creditBeforeTime = root.getInt64(KEY_CREDIT_BEFORE, 0);
        this.data_endime  = root.getInt64(KEY_DATA_ENDTIME,    0);
        this.activate_before = root.getInt64(KEY_ACTIVATE_BEFORE, 0);
        this.realLastActivation = root.getInt64(KEY_REAL_LAST_ACTIVATION, 0);

        this.dataVersion = root.getByteArray(KEY_DATA_VERSION);

        // activation type
        this.activation_type = root.getInt32(53, ACTIVATION_TYPE_NONE);

        ProtocolBufferInput[] ti = root.getProtocolBufferInputArray(KEY_TEMPORAL_INTERVAL);
        // When the field is absent temporalInterval stays null, which temporalIsValid treats as
        // always valid.
        if(ti != null) {
            temporalInterval = new Interval[ti.length];
            for(int i = 0; i < ti.length; i++) {
                temporalInterval[i] = new Interval(ti[i]);
            }
        }
        this.temporalShortDesc = root.getString(KEY_TEMPORAL_SHORT_DESC);
        this.temporalLongDesc = root.getString(KEY_TEMPORAL_LONG_DESC);

        // A failure here is only printed, so the ticket still loads and journey is left null.
        try {
            journey    = new Journey(root.getProtocolBufferInput(KEY_JOURNEY_NEW));
        } catch(Exception e) {
            e.printStackTrace();
        }

        files      = root.getByteArrayArray(KEY_FILE);

        // parse slices
        this.parseTimeSlices(root, TIME_SLICE_TYPE_ONLINE, KEY_SLICE_ONLINE);
        this.parseTimeSlices(root, TIME_SLICE_TYPE_OFFLINE, KEY_SLICE_OFFLINE);
        this.parseTimeSlices(root, TIME_SLICE_TYPE_INVALID, KEY_SLICE_INVALID);
        this.parseTimeSlices(root, TIME_SLICE_TYPE_BEFORE, KEY_SLICE_BEFORE);
        this.parseTimeSlices(root, TIME_SLICE_TYPE_INACTIVE, KEY_SLICE_INACTIVE);
        this.parseTimeSlices(root, TIME_SLICE_TYPE_TEMPORAL_INVALID, KEY_SLICE_TEMPORAL_INVALID);

        // parse overlays
        this.parseOverlay(root, OVERLAY_INVALID, KEY_OVERLAY_INVALID);
        this.parseOverlay(root, OVERLAY_VERIFIED, KEY_OVERLAY_VERIFIED);
        this.parseOverlay(root, OVERLAY_REFUNDED, KEY_OVERLAY_REFUNDED);
    }

    private void parseTimeSlices(ProtocolBufferInput root, byte slice_type, byte type)
            throws Exception {
        ProtocolBufferInput[] timeSlices = root.getProtocolBufferInputArray(type);

        if(timeSlices != null) {
            this.slices[slice_type] = new PatternTimeSlice[timeSlices.length];
            // The loop has no end condition; it stops when the index reaches the array length and
            // timeSlices[i] throws ArrayIndexOutOfBoundsException. With three slices, indexes 0 to
            // 2 are filled and index 3 breaks out.
            for(int i = 0; ; i++) {

                try {
                    this.slices[slice_type][i] = new PatternTimeSlice(this, timeSlices[i]);
                } catch(ArrayIndexOutOfBoundsException e) {
                    break;
                }
            }
        }
    }

    /**
     * Builds one container layer owned by a time slice created without a time, and makes each
     * overlay message one of its children. When the key is absent, overlays[pos] stays null.
     */
    private void parseOverlay(ProtocolBufferInput root, byte pos, byte type)
            throws Exception {
        ProtocolBufferInput[] overlays = root.getProtocolBufferInputArray(type);

        if(overlays != null) {
            PatternTimeSlice slice = new PatternTimeSlice(this);
            PatternLayer overlay = new PatternLayer(slice);
            overlay.childs = new PatternLayer[overlays.length];

            // As in parseTimeSlices, the loop ends when reading past the last overlay throws
            // ArrayIndexOutOfBoundsException.
            for(int i = 0; ; i++) {
                try {
                    overlay.childs[i] = new PatternLayer(overlay, overlays[i]);
                } catch(ArrayIndexOutOfBoundsException e) {
                    break;
                }
            }

            this.overlays[pos] = overlay;
        }
    }

    // returns ticket id + short id (if set) as ticketId - ShortId
    public String getIDText() {
        String idText = preview.getIDText();
        // With an id text of "123" and short id 45 this returns "123 - 45"; the default -1 returns
        // the id text alone.
        if(SHORT_ID_DEFAULT != this.shortid) {
            return idText + " - " + this.shortid;
        }
        return idText;
    }

    public String getIDTextSimplex() {
        String idText = preview.getIDTextSimplex();
        if(SHORT_ID_DEFAULT != this.shortid) {
            return idText + " - " + this.shortid;
        }
        return idText;
    }

    /**
     * Returns the last slice of the leading run whose time is at or before the given time, so
     * slices are expected in ascending time order. With slice times 0, 100 and 200, time 150
     * selects the 100 slice, time 300 runs past the end and selects the 200 slice, and time -5
     * still gets the first slice because it is the starting value.
     */
    public PatternTimeSlice findTimeSlice(byte type, long time) {
        if(slices == null || type < 0 || type >= TIME_SLICE_TYPE_COUNT) {
            return null;
        }

        PatternTimeSlice[] timeSlices = slices[type];
        if(timeSlices == null) {
            return null;
        }

        int pos = 0;
        PatternTimeSlice slice = timeSlices[pos];
        try {
            for(;; pos++) {
                if(timeSlices[pos].time <= time) {
                    slice = timeSlices[pos];
                } else {
                    break;
                }
            }
        } catch(ArrayIndexOutOfBoundsException e) {}

        return slice;
    }

    /**
     * The cache array is created on first use with the same length as files and is kept for the
     * ticket's lifetime.
     */
    private Object[] getFileObjects() {
        if(files == null) {
            return null;
        } else if(fileObjects == null) {
            fileObjects = new Object[files.length];
        }

        return fileObjects;
    }

    /**
     * Decodes the raw bytes on first access and keeps the Bitmap in fileObjects. Because the bytes
     * are then cleared, later calls for the same index rely entirely on the cached object.
     */
    public Bitmap getImage(int fileIndex) {
        Object[] objects = getFileObjects();
        if(objects == null || fileIndex >= objects.length) {
            return null;
        }

        // A slot holds whatever object was first decoded for that index, so a given file index
        // must be read either as an image or as an SVG, not both.
        Bitmap bitmap = (Bitmap)objects[fileIndex];
        if(bitmap == null) {
            byte[] bytes = files[fileIndex];
            if(bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                files[fileIndex] = null;
                objects[fileIndex] = bitmap;
            }
        }

        return bitmap;
    }

    /**
     * Returns the decoded bitmap itself when the requested size matches. Otherwise it returns a
     * filtered scaled copy that is created once per layer, index and size and then served from
     * bitmaps.
     */
    public Bitmap getImage(PatternLayer layer, int fileIndex,
                           int width, int height) {
        Bitmap bitmap = getImage(fileIndex);

        if(bitmap != null) {
            if(width == bitmap.getWidth() && height == bitmap.getHeight()) {
                return bitmap;
            } else {
                PatternLayerImageCacheKey key = layer.getImageCacheKey(fileIndex,
                        width, height);

                Bitmap b = bitmaps.get(key);
                if(b == null) {
                    b = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmaps.put(key, b);
                }

                return b;
            }
        }

        return null;
    }

    /**
     * Parses the SVG on first access and caches it in fileObjects. The raw bytes are cleared even
     * when parsing fails, so an unparsable file returns null on this and every later call.
     */
    public SVG getSVG(int fileIndex) {
        Object[] objects = getFileObjects();
        if(objects == null || fileIndex >= objects.length) {
            return null;
        }

        SVG svg = (SVG)objects[fileIndex];
        if(svg == null) {
            byte[] bytes = files[fileIndex];
            if(bytes != null) {
                try {
                    svg = SVGParser.getSVGFromInputStream(new ByteArrayInputStream(bytes));
                    objects[fileIndex] = svg;
                } catch(SVGParseException e) {
                    // gör inget
                }
                files[fileIndex] = null;
            }
        }

        return svg;
    }

    /**
     * Renders the SVG into a width by height bitmap, scaled uniformly to fit and centred along the
     * axis that has room to spare, and caches the result per layer, index and size.
     */
    public Bitmap getSVGBitmap(PatternLayer layer, int fileIndex, int width, int height) {
        SVG svg = getSVG(fileIndex);
        if(svg != null) {
            PatternLayerImageCacheKey key = layer.getImageCacheKey(fileIndex,
                    width, height);

            Bitmap bitmap = bitmaps.get(key);
            if(bitmap == null) {
                RectF bounds = svg.getLimits();
                double w = Math.ceil(bounds.right - bounds.left);
                double h = Math.ceil(bounds.bottom - bounds.top);

                // The smaller ratio keeps the whole drawing visible. For bounds of 200 by 100
                // drawn into 400 by 400, the ratios are 2 and 4, so the scale is 2.
                float scale = (float)Math.min((double)width / w, (double)height / h);

                Picture pic = svg.getPicture();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(scale, scale);
                // The translation is in scaled units: it moves the bounds' origin to zero and adds
                // half the spare space. In the 200 by 100 example, x gets (400/2 - 200)/2 = 0 and
                // y gets (400/2 - 100)/2 = 50, which is 100 pixels after scaling.
                canvas.translate((float)(-bounds.left + (width / scale - w) / 2.0),
                        (float)(-bounds.top + (height / scale - h) / 2.0));
                canvas.drawPicture(pic);

                bitmaps.put(key, bitmap);
            }

            return bitmap;
        }

        return null;
    }

    /**
     * FILE_INDEX_BARCODE stands in for a file index so the barcode has its own cache key per layer
     * and size. The cached bitmap is reused until barcodeIsDirty is set.
     */
    public Bitmap getBarcodeBitmap(PatternLayer layer, int width, int height) {
        PatternLayerImageCacheKey key = layer.getImageCacheKey(FILE_INDEX_BARCODE,
                width, height);

        Bitmap bitmap = bitmaps.get(key);
        if(bitmap == null || barcodeIsDirty) {
            barcodeIsDirty = false;

            // The outdated bitmap is recycled before the new one replaces it under the same key.
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            AndroidMatrixBarcodeDrawer.draw(matrixBarcode, canvas, 0, 0, width, height);

            bitmaps.put(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Requires matrixBarcodeConfig, which is only set when the ticket carried a barcode
     * configuration. The new barcode is built from the stored contents plus the dynamic data, and
     * only reaches the screen on the next getBarcodeBitmap call.
     */
    public void createMatrixBarcode(PatternTicketBarcodeV2Dynamic barcodeData) throws Exception {
        this.matrixBarcode = this.matrixBarcodeConfig.getBarcode(this.matrixBarcodeContents,
                barcodeData);
        this.barcodeIsDirty = true;
    }


    // recycles all cached bitmaps
    public void cleanUp() {
        // Only the renderings in bitmaps are recycled; decoded originals held in fileObjects are
        // left as they are.
        for(Bitmap bitmap : bitmaps.values()) {
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads one temporal validity interval. The end comes from the length field when it is
     * present, and from the end field otherwise.
     */
    public static class Interval extends se.obvonia.util.Interval {

        public final static byte KEY_START = 1;
        public final static byte KEY_END =   2;
        public final static byte KEY_LENGTH = 3;

        public Interval(ProtocolBufferInput input) {
            super();
            start = input.getInt64(KEY_START);
            long length = input.getInt64(KEY_LENGTH, -1);
            // -1 marks a missing length. A start of 1000 with a length of 60 gives an end of 1060.
            if(length != -1) {
                end = start + length;
            } else {
                end = input.getInt64(KEY_END);
            }
        }
    }

}
