/*
 * Maps the f parameter to one of three answer formats, matching case-insensitively and defaulting
 * to html.
 */
package com.esri.gw;

/**
 * The answer formats a gateway request may ask for with its f parameter.
 */
public enum GWFormat {
    json, pjson, html;

    // The format of the given f value, ignoring case; html when none is given
    public static GWFormat fromString(String value) {
        // "PJSON" gives pjson, null or empty gives html, and "xml" throws
        // IllegalArgumentException.
        if (value == null || value.isEmpty())
            return html;
        for (GWFormat format : values()) {
            if (format.name().equalsIgnoreCase(value))
                return format;
        }
        throw new IllegalArgumentException("Unknown format: " + value);
    }
}
