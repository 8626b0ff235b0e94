/*
 * Stand-in for com.larvalabs.svgandroid.SVGParser, which no registry serves: parsing and drawing are
 * handed on to the served com.caverock:androidsvg.
 */
package com.larvalabs.svgandroid;

import android.graphics.RectF;

import java.io.InputStream;

public class SVGParser {

    public static SVG getSVGFromInputStream(InputStream in) throws SVGParseException {
        try {
            com.caverock.androidsvg.SVG document = com.caverock.androidsvg.SVG.getFromInputStream(in);
            RectF limits = document.getDocumentViewBox();
            if (limits == null) {
                limits = new RectF(0, 0, document.getDocumentWidth(), document.getDocumentHeight());
            }
            return new SVG(document.renderToPicture(), limits);
        } catch (com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }
}
