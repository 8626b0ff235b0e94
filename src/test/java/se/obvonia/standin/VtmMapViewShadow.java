package se.obvonia.standin;

import android.content.Context;
import android.util.AttributeSet;

import org.oscim.android.AndroidAssets;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.DateTime;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.map.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for VTM's MapView, whose map is drawn with GL and vtm's native library (vtm-jni, built for Android
 * devices only): the view holds a HeadlessMap, so a screen's layers, markers and overlays are built on a map that
 * is not drawn.
 */
@Implements(MapView.class)
public class VtmMapViewShadow extends ShadowGLSurfaceView {

    private Map map;

    @Implementation
    protected void __constructor__(Context context, AttributeSet attributeSet) {
        AndroidGraphics.init();
        AndroidAssets.init(context);
        DateTimeAdapter.init(new DateTime());
        map = new HeadlessMap();
    }

    @Implementation
    protected Map map() {
        return map;
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onDestroy() {
        map.destroy();
    }
}
