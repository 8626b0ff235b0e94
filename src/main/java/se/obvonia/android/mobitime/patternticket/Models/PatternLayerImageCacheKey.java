/*
 * Immutable key made of an index and a pixel width and height; it compares equal by all three
 * values, so it can key a hash map.
 */
package se.obvonia.android.mobitime.patternticket.Models;

public class PatternLayerImageCacheKey {
	private int idx;
	private int width;
	private int height;
	
	public PatternLayerImageCacheKey(int idx, int width, int height) {
		this.idx = idx;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Returns this when the values already match, so a lookup repeated with the same arguments
	 * needs no new object.
	 */
	public PatternLayerImageCacheKey instance(int idx, int width, int height) {
		if(this.idx == idx && this.width == width && this.height == height) {
			return this;
		}
		return new PatternLayerImageCacheKey(idx,width,height);
	}
	
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof PatternLayerImageCacheKey) {
			PatternLayerImageCacheKey key = (PatternLayerImageCacheKey)obj;
			if(key.idx == idx && key.width == width && key.height == height)
				return true;
		}
		return false;
	}

	public int hashCode() {
		return idx ^ width ^ height;
	}
	
}
