/*
 * Builds the admin API's JSON status objects, and parses optional integer parameters, turning
 * malformed ones into HTTP 400 errors.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.commons.web.rest.HttpException;

/**
 * Builds the admin API's standard answers.
 */
public class AdminMacros {

  /**
   * Each message becomes one entry of the messages array, in order, and with no arguments the
   * array is empty; ("a", "b") gives {status: error, messages: [a, b]}.
   */
  public static JSONObject createJSONErrorObject(String... messages) {
    JSONObject error = new JSONObject();
    JSONArray list = new JSONArray();
    for (String message : messages) {
      list.put(message);
    }
    error.put("status", "error");
    error.put("messages", list);
    return error;
  }

  /**
   * Builds the single-message error and adds the numeric code beside it.
   */
  public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
    JSONObject error = createJSONErrorObject(message);
    error.put("code", code);
    return error;
  }

  public static JSONObject createOperationSuccessObject() {
    JSONObject success = new JSONObject();
    success.put("status", "success");
    return success;
  }

  public static JSONObject postOnlyRequest() {
    return createJSONErrorObject("This operation is supported only with POST.");
  }

  /**
   * Blank or missing values give the default, and trimmed digits are parsed, so " 25 " gives 25,
   * while "2.5" or a value beyond the int range throws a 400 error.
   */
  public static Integer getValidInteger(String value, String paramName, int defaultValue) {
    if (value == null || value.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      throw new HttpException(400, "Invalid value for the parameter " + paramName + ": " + value, e, null);
    }
  }
}
