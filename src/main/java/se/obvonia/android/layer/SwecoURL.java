/*
 * MapURL that addresses a map tile by x, y and resolution. The three fields drive the request URI,
 * the per-resolution record store, the record name and equality, so one tile maps to one cache
 * entry and one stored record.
 */
package se.obvonia.android.layer;

public class SwecoURL implements MapURL {
	protected static final String BASEURI = "/cgi/map";

	protected int x, y, res;

	public static final int[] RESOLUTIONS = {
			2, 4, 12, 36, 108, 250, 420, 2200
	};

	public static final int[] MINX = {
			1218000, 1218000, 1116000, 1080000, 972000, 750000, 630000, 0
	}, MINY = {
			6123000, 6120000, 6066000, 6048000, 5994000, 6000000, 5670000, 3300000
	};

	public static final int[] MAXX = {
			1899500, 1897000, 2037000, 2007000, 2106000, 2250000, 2520000, 3300000
	}, MAXY = {
			7752500, 7753000, 7743000, 7731000, 7776000, 7875000, 8190000, 9900000
	};
	public static final int MAPW = 250, MAPH = 250;

	public static final String STORE_BASENAME = MapURL.STORE_BASENAME + "/m3:";

	public SwecoURL(int x, int y, int res) {
		this.x = x;
		this.y = y;
		this.res = res;
	}

	/**
	 * Example: x=10, y=20, res=4 gives /cgi/map?t=3&res=4&x=10&y=20.
	 */
	public String getURI() {
		return BASEURI + "?t=3&res=" + res + "&x=" + x + "&y=" + y;
	}

	public String getRecordStoreName() {
		// One store per resolution; for res 4 the name is LC/m3:4.
		return STORE_BASENAME + res;
	}

	public String getRecordName() {
		// The same tile gives the record name 4:10:20.
		return res + ":" + x + ":" + y;
	}

	public long getValid() {
		// Always 0, so LayerRecordCache.createLayer falls back to the cache-wide valid time.
		return 0;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof SwecoURL) {
			SwecoURL url = (SwecoURL) obj;
			return x == url.x && y == url.y && res == url.res;
		}
		return false;
	}

	public int hashCode() {
		// Equal fields give equal hashes, matching equals; tiles with swapped x and y collide, and
		// equals still tells them apart.
		return x ^ y ^ res;
	}

	public String toString() {
		return "sweco: " + res + "/" + x + "/" + y;
	}
}
