/*
 * Stand-in for the outside library's JSON object, built on org.json.
 * Nested objects and arrays are handed out as this package's types.
 */
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
    super();
  }

  public JSONObject(String source) {
    super(source);
  }

  @Override
  public JSONObject getJSONObject(String key) {
    return own(key, super.getJSONObject(key));
  }

  @Override
  public JSONArray getJSONArray(String key) {
    return own(key, super.getJSONArray(key));
  }

  @Override
  public JSONArray optJSONArray(String key) {
    org.json.JSONArray value = super.optJSONArray(key);
    return value == null ? null : own(key, value);
  }

  // Replaces a nested org.json value by one of this package's types, so changes to it stay in place
  private JSONObject own(String key, org.json.JSONObject value) {
    if (value instanceof JSONObject) {
      return (JSONObject) value;
    }
    JSONObject converted = new JSONObject(value.toString());
    put(key, converted);
    return converted;
  }

  private JSONArray own(String key, org.json.JSONArray value) {
    if (value instanceof JSONArray) {
      return (JSONArray) value;
    }
    JSONArray converted = new JSONArray(value.toString());
    put(key, converted);
    return converted;
  }
}
