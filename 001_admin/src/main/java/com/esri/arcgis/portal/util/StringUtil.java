/*
 * Lower-cases strings with the root locale, so the result does not depend on the default locale;
 * null stays null.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

/**
 * String normalization.
 */
public class StringUtil {

  public enum NormalizationType {
    LOWER
  }

  public static String normalize(String value, NormalizationType type) {
    return value == null ? null : value.toLowerCase(Locale.ROOT);
  }
}
