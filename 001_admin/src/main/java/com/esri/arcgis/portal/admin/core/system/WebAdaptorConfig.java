/*
 * Holds the settings shared by all web adaptors as parsed JSON; the store saves it through
 * putWebAdaptorConfig.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The web adaptors' shared configuration.
 */
public class WebAdaptorConfig extends JSONObject implements JSONSerializable {

  public WebAdaptorConfig(String json) {
    super(json);
  }

  public static WebAdaptorConfig fromJSONString(String json) {
    return new WebAdaptorConfig(json);
  }

  public String getSharedKey() {
    // Gives null when no shared key is set.
    return optString("sharedKey", null);
  }

  @Override
  public JSONObject toJSON() {
    // Returns the object itself, so the stored form is the parsed JSON.
    return this;
  }
}
