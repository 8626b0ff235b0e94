package se.obvonia.android.mobitime.patternticket.Barcode.Models;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.AbstractMatrixBarcodeFactory;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.MatrixBarcode;
import se.obvonia.android.mobitime.patternticket.Barcode.Helpers.barcode.MatrixBarcodeFactory;
import se.obvonia.util.Base10Codec;
import se.obvonia.util.BaseNCodec;
import se.obvonia.util.Cbor.CborEncoder;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * Barcode settings read from a protocol buffer message keyed by the KEY_* constants. They drive
 * the whole pipeline: dynamic data and signature, then compression, then text mode, then the
 * matrix barcode.
 */
public class PatternTicketBarcodeConfig implements Serializable {

	protected static final Logger logger = new Logger("PatternTicketBarcodeConfig");
	
	/**
	 * Used only for MODE_UPPER. It turns the (possibly compressed) bytes into text before the
	 * barcode is built.
	 */
	protected static final BaseNCodec UPPER_CODEC = new BaseNCodec(BaseNCodec.AZTEC_UPPER_REAL_CHARS);

	/**
	 * barcode format QR
	 */
	public static final int FORMAT_QR = 0;

	/**
	 * barcode format DataMatrix
	 */
	public static final int FORMAT_DATA_MATRIX = 1;

	/**
	 * barcode format Aztec
	 */
	public static final int FORMAT_AZTEC = 2;

	/**
	 * Bar code mode numeric (default)
	 */
	public static final int MODE_NUMERIC = 0;

	/**
	 * Bar code mode binary
	 */
	public static final int MODE_BINARY = 1;

	/**
	 * Bar code mode upper
	 */
	public static final int MODE_UPPER = 2;

	/**
	 * Bar code compression mode: none (default)
	 */
	public static final int COMPRESSION_NONE = 0;

	/**
	 * Bar code compression mode: deflate
	 */
	public static final int COMPRESSION_DEFLATE = 1;

	/**
	 * Bar code compression mode: gzip
	 */
	public static final int COMPRESSION_GZIP = 2;

	/**
	 * Barcode type format MoBiTime.
	 */
	public static final int CONTENTS_TYPE_MOBITIME = 1;

	/**
	 * Barcode type format Samtrafiken.
	 */
	public static final int CONTENTS_TYPE_SAMTRAFIKEN = 2;

	/**
	 * The encoding format to embed all types of data in the barcode.
	 * Default {@link #FORMAT_QR}.
	 */
	public static final int KEY_FORMAT = 1;

	/**
	 * The barcode encoding mode.
	 * Default {@link #MODE_NUMERIC}.
	 */
	public static final int KEY_MODE = 2;

	/**
	 * The error correction level of the barcode encoded data.
	 * Integer value
	 */
	public static final int KEY_QUALITY = 3;

	/**
	 * The algorithm used to sign the barcode data signature.
	 * Default {@link #SIGNATURE_ALGORITHM_HS256}.
	 */
	public static final int KEY_SIGNATURE_ALGORITHM = 4;

	/**
	 * The types of dynamic data to include in the barcode data.
	 * (combination of types {@link #TYPE_MASK_NONE}, {@link #TYPE_MASK_TIME},
	 * {@link #TYPE_MASK_LOCATION} and {@link #TYPE_MASK_DEVICE_ID})
	 */
	public static final int KEY_INCLUDE_DYNAMIC_TYPES = 5;

	/**
	 * The types of dynamic data to include in the barcode data signature calculation.
	 * (combination of types {@link #TYPE_MASK_NONE}, {@link #TYPE_MASK_SECRET}, {@link #TYPE_MASK_TIME}
	 * and {@link #TYPE_MASK_DEVICE_ID})
	 */
	public static final int KEY_SIGNATURE_SOURCE_TYPES = 6;

	/**
	 * How often to refresh the dynamic contents.
	 * To be used by the presentation client.
	 * Integer value in seconds.
	 */
	public static final int KEY_REFRESH_DURATION = 7;

	/**
	 * The maximum acceptable age of a location data.
	 * To be used by the presentation client.
	 * Integer value in seconds.
	 */
	public static final int KEY_LOCATION_MAX_AGE = 8;

	/**
	 * The ID of the key used calculate the barcode data signature.
	 * {@link #SIGNATURE_ID_NONE} if no signature is to be calculated.
	 * Default {@link #SIGNATURE_ID_NONE}.
	 */
	public static final int KEY_SIGNATURE_ID = 9;

	/**
	 * The ID of the signature issuer
	 * Default {@link #SIGNATURE_ISSUER_ID_NONE}.
	 */
	public static final int KEY_SIGNATURE_ISSUER_ID = 10;

	/**
	 * The length of the signature data in bytes.
	 * {@link #SIGNATURE_LENGTH_NONE} to use the hash codes full length.
	 * Default {@link #SIGNATURE_LENGTH_NONE}.
	 */
	public static final int KEY_SIGNATURE_LENGTH = 11;

	/**
	 * The secret byte data used to calculate the barcode data signature.
	 * Default null.
	 */
	public static final int KEY_SECRET = 12;

	/**
	 * The time resolution (granularity) in seconds used when calculating the
	 * time based dynamic barcode data signature.
	 */
	public static final int KEY_SIGNATURE_TIME_RESOLUTION = 13;

	/**
	 * The compression algorithm to be used on the barcode data.
	 * Default {@link #COMPRESSION_NONE}.
	 */
	public static final int KEY_COMPRESSION = 14;

	/**
	 * Barcode type
	 * Default {@link #CONTENTS_TYPE_MOBITIME}.
	 */
	public static final int KEY_CONTENTS_TYPE = 15;

	/**
	 * Specific device ID to embed in the barcode dynamic data.
	 * String value.
	 */
	public static final int KEY_DEVICE_ID = 16;

	/**
	 * Generated barcode presentation size in pixels.
	 */
	public static final int KEY_REAL_PRESENTATION_SIZE = 17;
	
	/**
	 * No embedded type
	 */
	public static final int TYPE_MASK_NONE = 0;

	/**
	 * Secret data
	 */
	public static final int TYPE_MASK_SECRET = 0x0001;

	/**
	 * Dynamic time data
	 */
	public static final int TYPE_MASK_TIME = 0x0002;

	/**
	 * Dynamic location data
	 */
	public static final int TYPE_MASK_LOCATION = 0x0004;

	/**
	 * Dynamic device ID data
	 */
	public static final int TYPE_MASK_DEVICE_ID = 0x0008;
	
	/**
	 * Device UUID
	 */
	public static final int TYPE_MASK_UUID = 0x0010;
	
	/**
	 * Secret embedded key hash digest.
	 */
	public static final int TYPE_MASK_SECRET_DIGEST = 0x0020;

	/**
	 * HMAC with SHA-256 signature algorithm
	 */
	public static final int SIGNATURE_ALGORITHM_HS256 = 0;
	
	/**
	 * Barcode is not signed.
	 */
	public static final int SIGNATURE_ID_NONE = -1;

	/**
	 * Barcode is not signed.
	 */
	public static final int SIGNATURE_ISSUER_ID_NONE = -1;

	/**
	 * Barcode uses default signature length corresponding to the hash code length used.
	 */
	public static final int SIGNATURE_LENGTH_NONE = -1;

	/**
	 * Signature time resolution: 1000
	 */
	public static final int SIGNATURE_TIME_RESOLUTION_JAVA = 1000;

	/**
	 * Signature time resolution: Default granularity of time signing is every 10 seconds
	 */
	public static final int SIGNATURE_TIME_RESOLUTION_DEFAULT = 10;

	/**
	 * Default barcode error correction quality.
	 */
	public static final int QUALITY_DEFAULT = -1;

	public static final int REFRESH_DURATION_DEFAULT = 10;

	/**
	 * Five minutes, in seconds.
	 */
	public static final int LOCATION_MAX_AGE_DEFAULT = 5 * 60;

	public int format;

	public int mode;

	public int quality = QUALITY_DEFAULT;

	public int compression;

	public int contentsType = CONTENTS_TYPE_MOBITIME;

	public String deviceId;

	public int realPresentationSize;
	
	public int signatureAlgorithm;

	public int signatureTypes;

	public int includeTypes;

	public int refreshDuration = REFRESH_DURATION_DEFAULT;

	public int locationMaxAge = LOCATION_MAX_AGE_DEFAULT;

	public int signatureTimeResolution = SIGNATURE_TIME_RESOLUTION_DEFAULT;

	public int signatureId = SIGNATURE_ID_NONE;

	public int signatureIssuerId = SIGNATURE_ISSUER_ID_NONE;

	public int signatureLength = SIGNATURE_LENGTH_NONE;

	public byte[] secret;

	private MatrixBarcodeFactory factory;

	/**
	 * Every numeric field falls back to its named default when its key is absent. deviceId and
	 * secret are read without an explicit default.
	 */
	public PatternTicketBarcodeConfig(ProtocolBufferInput input) {
		format = input.getInt32(KEY_FORMAT, FORMAT_QR);

		quality = input.getInt32(KEY_QUALITY, QUALITY_DEFAULT);

		mode = input.getInt32(KEY_MODE, MODE_NUMERIC);

		compression = input.getInt32(KEY_COMPRESSION, COMPRESSION_NONE);

		contentsType = input.getInt32(KEY_CONTENTS_TYPE, CONTENTS_TYPE_MOBITIME);
		
		deviceId = input.getString(KEY_DEVICE_ID);
		
		// 38 pixels when the message carries no size.
		realPresentationSize = input.getInt32(KEY_REAL_PRESENTATION_SIZE, 38);
		
		signatureAlgorithm = input.getInt32(KEY_SIGNATURE_ALGORITHM, SIGNATURE_ALGORITHM_HS256);
		
		includeTypes = input.getInt32(KEY_INCLUDE_DYNAMIC_TYPES, TYPE_MASK_NONE);

		signatureTypes = input.getInt32(KEY_SIGNATURE_SOURCE_TYPES, TYPE_MASK_NONE);

		refreshDuration = input.getInt32(KEY_REFRESH_DURATION, REFRESH_DURATION_DEFAULT);

		locationMaxAge = input.getInt32(KEY_LOCATION_MAX_AGE, LOCATION_MAX_AGE_DEFAULT);

		signatureTimeResolution = input.getInt32(KEY_SIGNATURE_TIME_RESOLUTION, SIGNATURE_TIME_RESOLUTION_DEFAULT);

		signatureId = input.getInt32(KEY_SIGNATURE_ID, SIGNATURE_ID_NONE);

		signatureIssuerId = input.getInt32(KEY_SIGNATURE_ISSUER_ID, SIGNATURE_ISSUER_ID_NONE);

		signatureLength = input.getInt32(KEY_SIGNATURE_LENGTH, SIGNATURE_LENGTH_NONE);

		secret = input.getByteArray(KEY_SECRET);
	}

	/**
	 * Order matters: the signature is computed over the uncompressed contents, and compression
	 * runs before the text encoding. Compression values other than deflate and gzip leave the
	 * bytes unchanged. Any mode other than binary or upper, including unknown values, falls back
	 * to Base10.
	 */
	public MatrixBarcode getBarcode(byte[] barcodeContents, PatternTicketBarcodeV2Dynamic dynamicData)
            throws Exception {
		barcodeContents = getBarcodeContents(barcodeContents, dynamicData);
		switch (compression) {
			case COMPRESSION_DEFLATE: {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DeflaterOutputStream deflaterOut = new DeflaterOutputStream(out);
				deflaterOut.write(barcodeContents);
				// finish() writes the remaining compressed data and trailer into out without
				// closing it. Without it, toByteArray would miss the tail.
				deflaterOut.finish();
				barcodeContents = out.toByteArray();
				break;
			}
			case COMPRESSION_GZIP:
				barcodeContents = IOUtils.compress(barcodeContents);
				break;
		}

		switch (mode) {
		case PatternTicketBarcodeConfig.MODE_BINARY:
			return getFactory().create(barcodeContents, this.quality);

		case PatternTicketBarcodeConfig.MODE_UPPER:
			return getFactory().create(UPPER_CODEC.encode(barcodeContents), this.quality);

		default:
			return getFactory().create(Base10Codec.encode(barcodeContents), this.quality);
		}
	}

	public byte[] getBarcodeContents(byte[] barcodeContents, PatternTicketBarcodeV2Dynamic dynamicData) {
		if (barcodeContents == null) {
			throw new IllegalArgumentException("barcodeContents == null");
		}
		if (dynamicData == null) {
			throw new IllegalArgumentException("dynamicData == null");
		}
		
		// Any contents type other than Samtrafiken, including unknown values, produces the
		// MobiTime layout.
		if (contentsType != CONTENTS_TYPE_SAMTRAFIKEN)
		{
			return getBarcodeContentsMobiTime(barcodeContents, dynamicData);
		}
		
		return getBarcodeContentsSamtrafiken(barcodeContents, dynamicData);
	}
	
	/**
	 * Appends the dynamic data as field KEY_DYNAMIC_DATA, then optionally wraps everything in a
	 * signed envelope. Any exception is logged, and the contents built up to that point are
	 * returned. For example, if signatureId is unset, the result carries the dynamic data but no
	 * signature.
	 */
	private byte[] getBarcodeContentsMobiTime(byte[] barcodeContents, PatternTicketBarcodeV2Dynamic dynamicData) {
		try {
			if (this.includeTypes != TYPE_MASK_NONE) {
				ProtocolBufferOutput dyn = dynamicData.getProtocolBufferOutput(this.includeTypes);
				// The field is only appended when the dynamic message has at least one entry.
				if (dyn.current() > 0) {
					ProtocolBufferOutput out = new ProtocolBufferOutput(barcodeContents);
					out.write(PatternTicketBarcodeV2.KEY_DYNAMIC_DATA, dyn);
					barcodeContents = out.toByteArray();
				}
			}

			if (this.signatureTypes != TYPE_MASK_NONE) {
				if (signatureId == SIGNATURE_ID_NONE)
					throw new IllegalArgumentException("signatureId == SIGNATURE_ID_NONE");

				Mac hmacSHA256 = getMac();
				SecretKeySpec key = new SecretKeySpec(getKey(dynamicData), hmacSHA256.getAlgorithm());
				hmacSHA256.init(key);
				// The MAC covers the original contents plus the appended dynamic data.
				hmacSHA256.update(barcodeContents, 0, barcodeContents.length);
				byte[] signature = hmacSHA256.doFinal();

				ProtocolBufferOutput out = new ProtocolBufferOutput();
				// Adding 0L makes the argument a long, which selects the long overload of write.
				out.write(PatternTicketBarcodeV2.KEY_VERSION, PatternTicketBarcodeV3.VERSION + 0L);
				out.write(PatternTicketBarcodeV2.KEY_SIGNED_DATA, barcodeContents);
				out.write(PatternTicketBarcodeV2.KEY_SIGNATURE_ID, signatureId);
				if (signatureIssuerId != SIGNATURE_ISSUER_ID_NONE) {
					out.write(PatternTicketBarcodeV2.KEY_SIGNATURE_ISSUER, signatureIssuerId);
				}
				// Truncates the MAC to signatureLength bytes when that is shorter. For example, 8
				// keeps the first 8 of the 32 HMAC-SHA256 bytes, and 64 keeps all 32.
				out.write(PatternTicketBarcodeV2.KEY_SIGNATURE, signature, 0,
						signatureLength == SIGNATURE_LENGTH_NONE ? signature.length : Math.min(signature.length, signatureLength));
				barcodeContents = out.toByteArray();
			}
		} catch (Exception e) {
			logger.log(e);
		}
		
		return barcodeContents;
	}
	
	/**
	 * Outer CBOR map {"v": bytes of "a1", "p": signed part}. On any Throwable the input is
	 * returned unchanged.
	 */
	private byte[] getBarcodeContentsSamtrafiken(byte[] barcodeContents, PatternTicketBarcodeV2Dynamic dynamicData) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CborEncoder encoder = new CborEncoder(out);
			
			encoder.writeMapStart(2);
			{
				encoder.writeTextString("v");
				encoder.writeByteString("a1".getBytes("UTF8"));
				encoder.writeTextString("p");
				encoder.writeByteString(getBarcodeContentsSamtrafikenPart_p(barcodeContents, dynamicData));
			}
			
			barcodeContents = out.toByteArray();
		} catch (Throwable e) {
			logger.log(e);
		}
		return barcodeContents;
	}
	
	public static void Log(String header, byte[] bArr){
		Log.d("PTBC",header +" start..............................");
		if(bArr!= null){
			String strLog = "[" + StringUtils.hexEncode(bArr) +"]";
			Log.d("PTBC", header +": "+strLog);
		}else{
			Log.d("PTBC", header+" Data is NULL");
		}
		Log.d("PTBC",header +" stop..............................");
	}
	
	/**
	 * Produces a CBOR array [header, contents, mac]. The MAC is taken over the CBOR encoding of
	 * the two-element array [header, contents], so a verifier can rebuild those bytes from the
	 * first two items. On failure the input is returned unchanged.
	 */
	private byte[] getBarcodeContentsSamtrafikenPart_p(byte[] barcodeContents, PatternTicketBarcodeV2Dynamic dynamicData) {
		try {
			if (signatureId == SIGNATURE_ID_NONE)
				throw new IllegalArgumentException("signatureId == SIGNATURE_ID_NONE");
			byte[] part_p_1 = getBarcodeContentsSamtrafikenPart_p_1(dynamicData);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CborEncoder encoder = new CborEncoder(out);
			encoder.writeArrayStart(2);
			{
				encoder.writeByteString(part_p_1);
				encoder.writeByteString(barcodeContents);
			}
			byte[] p = out.toByteArray();
			Mac hmacSHA256 = getMac();	
			SecretKeySpec key = new SecretKeySpec(getKey(dynamicData), hmacSHA256.getAlgorithm());
			hmacSHA256.init(key);
			hmacSHA256.update(p, 0, p.length);
			byte[] u = hmacSHA256.doFinal();
			// Truncates only when signatureLength is set and shorter than the MAC. For example, 16
			// keeps the first 16 bytes.
			if ((signatureLength != SIGNATURE_LENGTH_NONE) && (signatureLength < u.length)) {
				byte[] dst = new byte[signatureLength];
				System.arraycopy(u, 0, dst, 0, signatureLength);
				u = dst;
			}
			out = new ByteArrayOutputStream();
			encoder = new CborEncoder(out);
			
			encoder.writeArrayStart(3);
			{
				encoder.writeByteString(part_p_1);
				encoder.writeByteString(barcodeContents);
				encoder.writeByteString(u);
			}
			
			barcodeContents = out.toByteArray();
		} catch (Exception e) {
			logger.log(e);
		}
		return barcodeContents;
	}
	
	/**
	 * Builds the CBOR header map of text strings: alg, kid, and optionally app, t, loc and did.
	 * The alg value is always based on "HS256". A truncated signature adds its bit length, so
	 * signatureLength 16 gives "HS256-128".
	 */
	private byte[] getBarcodeContentsSamtrafikenPart_p_1(PatternTicketBarcodeV2Dynamic dynamicData) throws IOException {
		Map<String, String> p_1 = new HashMap<String, String>();
		
		{
			StringBuilder alg = new StringBuilder("HS256");
			switch (signatureAlgorithm) {
				case SIGNATURE_ALGORITHM_HS256:
					if (signatureLength != SIGNATURE_LENGTH_NONE 
							&& signatureLength != 32) // a full-length signature gets no bit-length suffix
						alg.append("-").append(signatureLength * 8);
					break;
			}
			p_1.put("alg", alg.toString());
		}
		
		p_1.put("kid", String.valueOf(signatureId));
		
		if (signatureIssuerId != SIGNATURE_ISSUER_ID_NONE) {
			p_1.put("app", String.valueOf(signatureIssuerId));
		}
		
        // Driven by includeTypes, not signatureTypes. The time appears here whenever it is
        // included as dynamic data, and is formatted in UTC.
        if (((includeTypes & TYPE_MASK_TIME) != 0) && (dynamicData.time != PatternTicketBarcodeV2Dynamic.TIME_NOT_SET)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(P_1_T_TIMEZONE);
            p_1.put("t", sdf.format(new Date(dynamicData.time)));
        }
        
        if (((includeTypes & TYPE_MASK_LOCATION) != 0) 
        		&& ((dynamicData.longitudeE7 != PatternTicketBarcodeV2Dynamic.COORDINATE_NOT_SET) 
        				&& (dynamicData.latitudeE7 != PatternTicketBarcodeV2Dynamic.COORDINATE_NOT_SET))) {
        	// Latitude first, reduced to six decimals
        	p_1.put("loc", StringUtils.toString(dynamicData.latitudeE7 / 10, 6) 
        			+ "," + StringUtils.toString(dynamicData.longitudeE7 / 10, 6));
        }
        
        if ((this.includeTypes & TYPE_MASK_DEVICE_ID) != 0 && this.deviceId != null) {
        	p_1.put("did", deviceId);
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
	   CborEncoder encoder = new CborEncoder(out);
	   
       // HashMap iteration order is unspecified, so the key order in this map is not fixed. The
       // MAC covers these exact bytes, so a verifier must use the header bytes as sent rather than
       // re-encode the map.
       encoder.writeMapStart(p_1.size());
       for (Map.Entry<String, String> entry : p_1.entrySet()) {
           encoder.writeTextString(entry.getKey());
           encoder.writeTextString(entry.getValue());
       }
       return out.toByteArray();
	}
	
	
   /**
    * Static, so it is initialised at class load even though it is declared below its use.
    */
   private static final TimeZone P_1_T_TIMEZONE = TimeZone.getTimeZone("UTC");
   
	/**
	 * The HMAC key is the concatenation, in this order, of the secret, the time bucket as a
	 * varint, and the dynamic device ID. Each part is added only when its bit is set in
	 * signatureTypes and its value is present.
	 */
	protected byte[] getKey(PatternTicketBarcodeV2Dynamic dynamicData) {
		ProtocolBufferOutput key = new ProtocolBufferOutput();

		if ((signatureTypes & TYPE_MASK_SECRET) != 0 
				&& secret != null) {
			key.writeRaw(secret, 0, secret.length);
		}

		if (((signatureTypes & TYPE_MASK_TIME) != 0) 
				&& (dynamicData.time != PatternTicketBarcodeV2Dynamic.TIME_NOT_SET)) {
			// Milliseconds are reduced to seconds rounded down to a multiple of the resolution, so
			// the key changes once per resolution period. For example, time 1000017000 ms with
			// resolution 10 gives 1000017000/10/1000*10 = 1000010. A resolution of 0 throws
			// ArithmeticException, which the callers catch and log.
			key.writeVarint((long)(dynamicData.time / signatureTimeResolution / 1000) * signatureTimeResolution);
		}

		if (((signatureTypes & TYPE_MASK_DEVICE_ID) != 0) 
				&& (dynamicData.deviceId != null)) {
			key.writeRaw(dynamicData.deviceId, 0, dynamicData.deviceId.length);
		}

		return key.toByteArray();
	}

	/**
	 * Only HS256 is supported. Any other value throws, and the content builders catch and log
	 * that.
	 */
	protected Mac getMac() throws NoSuchAlgorithmException {
		switch (signatureAlgorithm) {
			case SIGNATURE_ALGORITHM_HS256: 
				return Mac.getInstance("HmacSHA256");
				
			default:
				break;
		}
		
		throw new NoSuchAlgorithmException("Invalid signature algotithm: signatureAlgorithm=" + signatureAlgorithm);
	}

	/**
	 * Creates the factory once, for the format seen on the first call. Later changes to format are
	 * not picked up.
	 */
	protected synchronized MatrixBarcodeFactory getFactory() {
		if (this.factory == null) {
			this.factory = AbstractMatrixBarcodeFactory.createFactory(this.format);
		}
		return this.factory;
	}
}
