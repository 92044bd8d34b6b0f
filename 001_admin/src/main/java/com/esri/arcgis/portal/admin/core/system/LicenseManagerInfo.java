/*
 * Holds the licence manager's location as parsed JSON, which the store saves and returns through
 * SystemManager.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * Where the licence manager of the site is.
 */
public class LicenseManagerInfo extends JSONObject implements JSONSerializable {

  public LicenseManagerInfo(String json) {
    super(json);
  }

  public static LicenseManagerInfo fromJSONString(String json) {
    return new LicenseManagerInfo(json);
  }

  @Override
  public JSONObject toJSON() {
    // Returns the object itself, so the stored form is exactly the parsed JSON.
    return this;
  }
}
