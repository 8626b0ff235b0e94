/*
 * One memory-cache entry: its key, the loaded layer, and the last-access time used for eviction.
 */
package se.obvonia.android.layer;

class CacheLayer {
	Object url, layer;
	long time;

	CacheLayer(Object url, Object layer, long time) {
		this.url = url;
		this.layer = layer;
		this.time = time;
	}
}
