/*
 * Rejects a request's format with an HTTP 400 error unless it is among the allowed ones.
 */
package com.esri.gw.util;

import com.esri.gw.GWFormat;
import com.esri.commons.web.rest.HttpException;

import java.util.Arrays;

/**
 * Request checks that end a request with an HTTP error.
 */
public class GWMacros {

    // Throws an HTTP 400 error unless the format is one of the allowed ones
    public static void throwInvalidFormatHE(GWFormat format, GWFormat... allowed) {
        // With no allowed formats, or with a null format that is not listed, every call throws.
        if (!Arrays.asList(allowed).contains(format))
            throw new HttpException(400, "Invalid format: " + format, null, null);
    }
}
