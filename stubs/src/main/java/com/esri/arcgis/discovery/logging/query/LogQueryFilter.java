/*
 * Stand-in for the outside library's log query filter: a JSON object whose every key must match
 * the record's value of that key (one of the values, where the filter gives an array).
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;

import org.json.JSONArray;

public class LogQueryFilter {

  private final JSONObject filter;

  public LogQueryFilter(String filter) {
    this.filter = new JSONObject(filter);
  }

  public boolean accept(org.json.JSONObject record) {
    for (String key : filter.keySet()) {
      String value = record.optString(key);
      Object wanted = filter.get(key);
      if (wanted instanceof JSONArray ? !((JSONArray) wanted).toList().contains(value)
          : !String.valueOf(wanted).equals(value)) {
        return false;
      }
    }
    return true;
  }
}
