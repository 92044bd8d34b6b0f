package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

/**
 * Settings for the gateway's outgoing HTTP calls.
 */
public class HttpUtil {

    private static volatile GWTrustManager trustManager;

    public static void setTrustManager(GWTrustManager manager) {
        trustManager = manager;
    }
}
