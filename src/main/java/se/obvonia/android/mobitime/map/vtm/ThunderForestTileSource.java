package se.obvonia.android.mobitime.map.vtm;

import org.oscim.tiling.source.bitmap.BitmapTileSource;

public class ThunderForestTileSource extends BitmapTileSource {

	private static final String DEFAULT_URL = "https://tile.thunderforest.com/transport";
	private static final String DEFAULT_PATH = "/{Z}/{X}/{Y}.png";

	protected ThunderForestTileSource(Builder<?> builder) {
		super(builder);
	}

	public static Builder<?> builder() {
		return new Builder<>();
	}

	public static class Builder<T extends Builder<T>>
			extends BitmapTileSource.Builder<T> {
		public Builder() {
			super();
			url(DEFAULT_URL);
			tilePath(DEFAULT_PATH);
			zoomMin(0);
			zoomMax(18);
		}

		@Override
		public ThunderForestTileSource build() {
			return new ThunderForestTileSource(this);
		}
	}
}
