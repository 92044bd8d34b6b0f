/*
 * Stand-in for the outside library's JSON array, built on org.json.
 */
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray {

  public JSONArray() {
    super();
  }

  public JSONArray(String source) {
    super(source);
  }

  @Override
  public JSONObject getJSONObject(int index) {
    Object value = get(index);
    if (value instanceof JSONObject) {
      return (JSONObject) value;
    }
    if (!(value instanceof org.json.JSONObject)) {
      throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }
    JSONObject converted = new JSONObject(value.toString());
    put(index, converted);
    return converted;
  }
}
