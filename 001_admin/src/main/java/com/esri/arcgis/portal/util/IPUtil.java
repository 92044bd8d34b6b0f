/*
 * Returns the local host's canonical name, which may be its address text when reverse lookup
 * fails.
 */
package com.esri.arcgis.portal.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host name look-ups.
 */
public class IPUtil {

  public static String getFQLocalHost() throws UnknownHostException {
    return InetAddress.getLocalHost().getCanonicalHostName();
  }
}
