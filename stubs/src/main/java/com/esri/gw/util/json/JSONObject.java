/*
 * Not a stand-in: the gateway's own JSON object (on org.json, like the outside library's one),
 * kept in the stand-ins module beside the stand-ins that use it (that module is built first).
 */
package com.esri.gw.util.json;

public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
    super();
  }

  public JSONObject(String source) {
    super(source);
  }

  /**
   * Unlike org.json, stores a converted copy back under the key.
   */
  @Override
  public JSONObject getJSONObject(String key) {
    org.json.JSONObject value = super.getJSONObject(key);
    if (value instanceof JSONObject) {
      return (JSONObject) value;
    }
    JSONObject converted = new JSONObject(value.toString());
    put(key, converted);
    return converted;
  }
}
