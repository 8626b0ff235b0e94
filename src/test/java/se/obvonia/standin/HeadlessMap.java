package se.obvonia.standin;

import android.os.Handler;
import android.os.Looper;

import org.oscim.map.Map;

/**
 * Stands in for VTM's GL-drawn AndroidMap: a map of a fixed size whose layers, markers, viewport and events work
 * as on a device, and whose frames are not drawn.
 */
public class HeadlessMap extends Map {

    static final int WIDTH = 1080, HEIGHT = 1920;

    private final Handler handler = new Handler(Looper.getMainLooper());

    HeadlessMap() {
        viewport().setViewSize(WIDTH, HEIGHT);
    }

    @Override
    public void updateMap() {
        updateMap(true);
    }

    @Override
    public void updateMap(boolean redraw) {
    }

    @Override
    public void render() {
    }

    @Override
    public boolean post(Runnable action) {
        return handler.post(action);
    }

    @Override
    public boolean postDelayed(Runnable action, long delay) {
        return handler.postDelayed(action, delay);
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getScreenWidth() {
        return WIDTH;
    }

    @Override
    public int getScreenHeight() {
        return HEIGHT;
    }

    @Override
    public void beginFrame() {
    }

    @Override
    public void doneFrame(boolean needsRedraw) {
    }
}
