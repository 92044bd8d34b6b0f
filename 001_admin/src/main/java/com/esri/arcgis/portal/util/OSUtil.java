/*
 * Reports Windows by checking the prefix of the lower-cased os.name property.
 */
package com.esri.arcgis.portal.util;

/**
 * Operating system checks.
 */
public class OSUtil {

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }
}
