/*
 * Clears the gateway's caches for one servlet request, which is given together with the GWRequest
 * that wraps it.
 */
package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Clears the gateway's caches on request.
 */
public interface GWCacheManager {

    void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwr);
}
