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
    Object value = get(key);
    if (!(value instanceof org.json.JSONObject)) {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }
    return own(key, (org.json.JSONObject) value);
  }

  @Override
  public JSONArray getJSONArray(String key) {
    Object value = get(key);
    if (!(value instanceof org.json.JSONArray)) {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }
    return own(key, (org.json.JSONArray) value);
  }

  @Override
  public JSONArray optJSONArray(String key) {
    Object value = opt(key);
    return value instanceof org.json.JSONArray ? own(key, (org.json.JSONArray) value) : null;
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
