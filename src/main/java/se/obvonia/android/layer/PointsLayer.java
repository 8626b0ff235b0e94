/*
 * Abstract map layer holding a resolution value and a list of points.
 */
package se.obvonia.android.layer;

import java.util.Vector;

public abstract class PointsLayer implements MapLayer {
	public int resolution;
	public Vector points = new Vector();
}
