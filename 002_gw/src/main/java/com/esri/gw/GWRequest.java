/*
 * Wraps a servlet request and derives its answer format from the f parameter, whose name is
 * matched ignoring case.
 */
package com.esri.gw;

import com.esri.gw.util.GWUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * A gateway request: the servlet request and what the gateway reads from it.
 */
public class GWRequest {

    private final HttpServletRequest request;

    public GWRequest(HttpServletRequest request) {
        this.request = request;
    }

    // The format from the f parameter; an unknown one throws IllegalArgumentException
    public GWFormat getFormat() {
        // Reads the parameter again on each call; a request with no f gives html.
        return GWFormat.fromString(GWUtil.getParamIgnoreCase("f", request));
    }
}
