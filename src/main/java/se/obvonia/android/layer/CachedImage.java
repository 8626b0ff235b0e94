/*
 * Holds one bitmap tied to a resource identifier, fetching it lazily from an ImageRecordCache and
 * passing it to an optional listener when it is set. getImage asks the cache only when no bitmap
 * is held and an identifier exists; clearImage recycles the bitmap and removes this object from
 * the cache's memcache. Equality and hashing use only the identifier, so instances sharing one act
 * as the same cache key.
 */
package se.obvonia.android.layer;

import android.graphics.Bitmap;
import android.view.View;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

public class CachedImage {
	public interface onImageDownloaded {
		void onDownloaded(Bitmap bitmap);
	}

	/**
	 * Shared cache used by each constructor that takes no cache argument.
	 */
	public static final ImageRecordCache IMAGE_CACHE = new ImageRecordCache(1);

	public void setOnImageDownloadCallback(onImageDownloaded callback) {
		this.callback = callback;
	}

	private onImageDownloaded callback;

	private ImageRecordCache cache;
	private ResourceIdentifier rid;
	private Bitmap image;
	private String tag;

	public CachedImage(ImageRecordCache cache) {
		this.cache = cache;
	}

	public CachedImage(ImageRecordCache cache, ResourceIdentifier resource, View view, String tag) {
		this.cache = cache;
		this.rid = resource;
		this.tag = tag;

	}

	public CachedImage(ImageRecordCache cache, ResourceIdentifier identifier, View view) {
		this(cache, identifier, view, null);
	}

	public CachedImage() {
		this(IMAGE_CACHE);
	}

	public CachedImage(ResourceIdentifier identifier) {
		this(IMAGE_CACHE, identifier, null);
	}

	public CachedImage(ResourceIdentifier identifier, View v) {
		this(IMAGE_CACHE, identifier, v);
	}

	public CachedImage(ResourceIdentifier identifier, View v, String tag) {
		this(IMAGE_CACHE, identifier, v, tag);
	}

	/**
	 * Falls back to backup when nothing is held and the cache gives nothing, such as when no
	 * identifier is set.
	 */
	public Bitmap getImage(Bitmap backup) {
		Bitmap bmp = getImage0();
		if (bmp == null) {
			return backup;
		} else
			return bmp;
	}

	/**
	 * Stores the cache's answer, so later calls skip the lookup unless it was null.
	 */
	private synchronized Bitmap getImage0() {
		if (image != null)
			return image;
		if (rid != null) {
			image = cache.getLayer(this);
			return image;
		}
		return null;
	}

	public void setResourceIdentifier(ResourceIdentifier rid) {
		// Clearing before the swap removes the memcache entry under the old identifier, because
		// removal matches by this object's identifier.
		clearImage();
		this.rid = rid;
	}

	public ResourceIdentifier getResourceIdentifier() {
		return rid;
	}

	public synchronized void setImage(Bitmap img) {
		this.image = img;
		if (callback != null) {
			callback.onDownloaded(img);
		}
	}

	public synchronized void clearImage() {
		if (image != null && !image.isRecycled())
			image.recycle();
		if (rid != null)
			cache.memcache.remove(this);
		image = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof CachedImage) {
			CachedImage ci = (CachedImage) obj;
			return rid.equals(ci.rid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return rid.hashCode();
	}
}
