/*
 * Stand-in for the outside web library's string helpers.
 */
package com.esri.commons.web.data.util;

public class WebUtil {

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
