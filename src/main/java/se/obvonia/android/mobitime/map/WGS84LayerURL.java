/*
 * Holds a bounding box as integer longitude and latitude corners plus a zoom level. It turns the
 * box into a layer request path, a cache store name per zoom, and a record name keyed by the
 * corners. equals compares all five fields, and the XOR hashCode uses the same fields, so equal
 * objects hash alike.
 */
package se.obvonia.android.mobitime.map;

import se.obvonia.android.layer.MapURL;
import se.obvonia.util.Logger;
import se.obvonia.util.StringUtils;

public class WGS84LayerURL implements MapURL
{

    public static final int TILE_SIZE = 125;
    protected static final Logger logger = new Logger("WGS84LayerURL");
    public int lo;
    public int la;
    public int lo2;
    public int la2;
    public int zoom;

    public WGS84LayerURL()
    {

    }

    public WGS84LayerURL(int topLeftLongitude, int topLeftLatitude, int bottomRightLongitude, int bottomRightLatitude, int zoom)
    {
        set(topLeftLongitude, topLeftLatitude, bottomRightLongitude, bottomRightLatitude, zoom);
    }

    /**
     * Fields are stored as given, with no check that the corners are ordered.
     */
    public void set(int topLeftLongitude, int topLeftLatitude, int bottomRightLongitude, int bottomRightLatitude, int zoom)
    {
        this.lo = topLeftLongitude;
        this.la = topLeftLatitude;
        this.lo2 = bottomRightLongitude;
        this.la2 = bottomRightLatitude;
        this.zoom = zoom;
    }

    @Override
    public String getURI()
    {
        String s;
        // Zoom is left out of the request path; each coordinate is formatted with
        // StringUtils.toString and the argument 6.
        s = "/cgi/layer?type=sa4" + "&la=" + StringUtils.toString(la, 6);
        s += "&lo=" + StringUtils.toString(lo, 6);
        s += "&la2=" + StringUtils.toString(la2, 6);
        s += "&lo2=" + StringUtils.toString(lo2, 6);

        return s;

    }

    @Override
    public String getRecordStoreName()
    {
        // The zoom picks the store, so records with the same corners at different zooms are kept
        // apart.
        return "LC/sa4" + "/" + Integer.toString(zoom);
    }

    @Override
    public String getRecordName()
    {
        return Integer.toString(lo) + ":" + Integer.toString(la) + ":" + Integer.toString(lo2) + ":" + Integer.toString(la2);
    }

    @Override
    public long getValid()
    {
        return 0;
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if (other instanceof WGS84LayerURL)
        {
            WGS84LayerURL wgs84Other = (WGS84LayerURL) other;
            result = (lo == wgs84Other.lo && la == wgs84Other.la && lo2 == wgs84Other.lo2 && la2 == wgs84Other.la2 && zoom == wgs84Other.zoom);
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return lo ^ la ^ lo2 ^ la2 ^ zoom;
    }

    @Override
    public String toString()
    {
        return "layer/" + zoom + "/" + lo + "/" + la + "/" + lo2 + "/" + la2;
    }

}
