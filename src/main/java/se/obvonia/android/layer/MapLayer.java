/*
 * Map layer that paints a region onto a Canvas; two type codes are defined.
 */
package se.obvonia.android.layer;

import android.graphics.Canvas;

public interface MapLayer {
	public static final int TYPE_MAP = 0, TYPE_SA = 1;

	void draw(final int x, final int y, final int w, final int h, final Canvas graphics, final int param0, final int param1, final int param2);
}
