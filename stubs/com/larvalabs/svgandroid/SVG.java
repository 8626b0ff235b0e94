/*
 * Stand-in for com.larvalabs.svgandroid.SVG, which no registry serves: the members PatternTicket calls,
 * handed on to the served com.caverock:androidsvg.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

public class SVG {

    private final Picture picture;
    private final RectF limits;

    SVG(Picture picture, RectF limits) {
        this.picture = picture;
        this.limits = limits;
    }

    public Picture getPicture() {
        return picture;
    }

    public RectF getLimits() {
        return limits;
    }
}
