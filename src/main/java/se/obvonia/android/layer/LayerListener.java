/*
 * Called on the cache's worker thread after each layer is loaded.
 */
package se.obvonia.android.layer;

public interface LayerListener {
	void layerLoaded(Object url, Object layer);
}
