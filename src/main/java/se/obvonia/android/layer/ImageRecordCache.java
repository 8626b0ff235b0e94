/*
 * Memory cache for bitmaps. Its keys are CachedImage objects, whose resource bytes are decoded on
 * the worker thread and handed back to the requesting object through setImage.
 */
package se.obvonia.android.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageRecordCache extends LayerRecordCache {
	/**
	 * Returned for missing data; isImage treats it, like null, as no image.
	 */
	public static final Bitmap EMPTY_IMAGE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	public ImageRecordCache(int size) {
		super(size);
	}

	public ImageRecordCache(LayerListener listener, int size) {
		super(listener, size);
	}

	public static boolean isImage(final Bitmap img) {
		return (img != null && img != EMPTY_IMAGE);
	}

	public static Bitmap getValidImage(final Bitmap img, Bitmap backup) {
		if (!isImage(img)) {
			return backup;
		}
		return img;
	}

	public synchronized Bitmap getLayer(CachedImage image) {
		CacheLayer c = memcache.get(image);
		if (c != null) {
			c.time = System.currentTimeMillis();
			return (Bitmap) c.layer;
		}
		// Returns null on a miss; the decoded bitmap later reaches the caller through
		// CachedImage.setImage.
		return (Bitmap) loadLayer(image);
	}

	@Override
	protected Object createLayer(Object url) throws Exception {

		if (url instanceof CachedImage) {
			CachedImage img = (CachedImage) url;
			Object layer = createLayer(null, img.getResourceIdentifier().getResource());
			img.setImage((Bitmap) layer);

			return layer;
		}
		return super.createLayer(url);
	}

	@Override
	protected Object createLayer(MapURL url, byte[] raw) {
		if (raw == null) {
			return EMPTY_IMAGE;
		}

		// Decodes image bytes directly, without the version and type header the base class
		// expects. It yields null for undecodable data, which the worker then neither stores nor
		// reports.
		return BitmapFactory.decodeByteArray(raw, 0, raw.length);
	}
}
