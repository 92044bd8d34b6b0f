/*
 * Stand-in for the outside library's argument checks.
 */
package com.esri.arcgis.discovery.util;

public class Args {

  public static void checkForNull(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("A required argument is null.");
    }
  }
}
