/*
 * Escapes angle brackets in request values, replacing every occurrence; null passes through as
 * null.
 */
package com.esri.arcgis.portal.admin.rest.util;

/**
 * Request value helpers.
 */
public class RequestUtil {

  // Escapes the characters that open and close markup, leaving JSON values intact
  public static String xssSanitize(String value) {
    return value == null ? null : value.replace("<", "&lt;").replace(">", "&gt;");
  }
}
