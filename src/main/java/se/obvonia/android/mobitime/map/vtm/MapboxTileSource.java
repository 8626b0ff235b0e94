/*
 * A URL tile source for vtm that downloads raster image tiles and hands them to the map as bitmaps
 * rather than vector data. Every constructor feeds a Builder with a base url, a {Z}/{X}/{Y} path
 * template and a zoom range. getDataSource pairs a UrlTileDataSource with the inner
 * BitmapTileDecoder.
 */
package se.obvonia.android.mobitime.map.vtm;

import java.io.IOException;
import java.io.InputStream;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

import se.obvonia.android.helpers.LogUtils;

public class MapboxTileSource extends UrlTileSource {
    
	protected MapboxTileSource(Builder<?> builder) {
		super(builder);
	}
	
	public static Builder<?> builder() {
		return new Builder<>();
	}
	
	public MapboxTileSource(String url, int zoomMin, int zoomMax) {
		// Uses the same fixed tile path that the Builder uses by default.
		this(url, "/{Z}/{X}/{Y}.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", zoomMin, zoomMax);
	}
	
	public MapboxTileSource(String url, int zoomMin, int zoomMax, String pathSuffix) {
		// The suffix is appended after the Y placeholder. For example, ".png" gives
		// "/{Z}/{X}/{Y}.png".
		this(url, "/{Z}/{X}/{Y}" + pathSuffix, zoomMin, zoomMax);
	}
	
	public MapboxTileSource(String url, String tilePath, int zoomMin, int zoomMax) {
		super(MapboxTileSource.builder()
				.url(url)
				.tilePath(tilePath)
				.zoomMin(zoomMin)
				.zoomMax(zoomMax));
	}

	@Override
	public ITileDataSource getDataSource() {
	    // A new decoder and data source are created on each call, so callers do not share them.
	    ITileDecoder tileDecoder = new BitmapTileDecoder();
	    return new UrlTileDataSource(this, tileDecoder, getHttpEngine());
	}
	
	public class BitmapTileDecoder implements ITileDecoder {
		@Override
		public boolean decode(Tile tile, ITileDataSink sink, InputStream is)
				throws IOException {
			Bitmap bitmap = CanvasAdapter.decodeBitmap(is);
			// Returning false reports this tile's decode as failed, and no image is given to the
			// sink.
			if (!bitmap.isValid()) {
				LogUtils.d("Bitmap is not vailid.");
				return false;
			}
			sink.setTileImage(bitmap);
			return true;
		}
	}
	
	/**
	 * The self-referencing type parameter lets chained setters inherited from
	 * UrlTileSource.Builder return the subclass builder type.
	 */
	public static class Builder<T extends Builder<T>> 
			extends UrlTileSource.Builder<T> {
		public Builder() {
			// The url starts as null and must be set through url() before build. The zoom range
			// defaults to 0 through 17.
			super(null, "/{Z}/{X}/{Y}.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", 0, 17);
		}

		@Override
		public MapboxTileSource build() {
			return new MapboxTileSource(this);
		}
	}
}
