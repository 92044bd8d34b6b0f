/*
 * Holds the site's configuration as a JSON object parsed from text. toJSON returns the object
 * itself, and getSiteKey gives null when no siteKey field is present.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The site's own configuration: its key and its initial administrator.
 */
public class SiteConfig extends JSONObject implements JSONSerializable {

  public SiteConfig(String json) {
    super(json);
  }

  public static SiteConfig fromJSONString(String json) {
    return new SiteConfig(json);
  }

  public String getSiteKey() {
    return optString("siteKey", null);
  }

  @Override
  public JSONObject toJSON() {
    return this;
  }
}
