/*
 * Stand-in for com.larvalabs.svgandroid.SVGParseException, which no registry serves.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends Exception {

    public SVGParseException(Throwable cause) {
        super(cause);
    }
}
