/*
 * Parses an optional time parameter in epoch milliseconds, and turns bad input into an HTTP 400
 * error that names the parameter.
 */
package com.esri.arcgis.portal.admin.rest.log;

import com.esri.commons.web.rest.HttpException;

/**
 * Log query parameter helpers.
 */
public class LogResource {

  // A time in milliseconds since the epoch, or null where none is given
  public static Long getValidatedTime(String value, String paramName) {
    // Null, empty and whitespace-only input all mean no time, so " 1500 " gives 1500 and "15a"
    // gives a 400 error.
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    try {
      return Long.valueOf(value.trim());
    } catch (NumberFormatException e) {
      throw new HttpException(400, "Invalid time for the parameter " + paramName + ": " + value, e, null);
    }
  }
}
