/*
 * Holds the web server certificate configuration as a JSON object parsed from text. toJSON returns
 * the object itself, not a copy, and the alias accessor gives null when the field is absent.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The web server certificate configuration.
 */
public class SSLConfig extends JSONObject implements JSONSerializable {

  public SSLConfig(String json) {
    super(json);
  }

  public static SSLConfig fromJSONString(String json) {
    return new SSLConfig(json);
  }

  public String getWebServerCertificateAlias() {
    return optString("webServerCertificateAlias", null);
  }

  @Override
  public JSONObject toJSON() {
    return this;
  }
}
