package se.obvonia.standin;

import android.content.Context;
import android.util.AttributeSet;

import org.oscim.android.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for VTM's MapView, whose map needs vtm's native library (vtm-jni, built for Android devices only, also
 * for its matrices) and GL: the view is made without a map, so a screen that holds one works without its drawing.
 */
@Implements(MapView.class)
public class VtmMapViewShadow extends ShadowGLSurfaceView {

    @Implementation
    protected void __constructor__(Context context, AttributeSet attributeSet) {
    }

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    }
}
