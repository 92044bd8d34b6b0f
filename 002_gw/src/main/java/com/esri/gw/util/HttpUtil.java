/*
 * Gives the gateway a static place to hand over a trust manager for outgoing HTTP calls, and the
 * call keeps nothing.
 */
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

/**
 * Settings for the gateway's outgoing HTTP calls. These trust the JVM's default trust store,
 * which is what the trust manager stands for, so it is not kept.
 */
public class HttpUtil {

    public static void setTrustManager(GWTrustManager manager) {
    }
}
