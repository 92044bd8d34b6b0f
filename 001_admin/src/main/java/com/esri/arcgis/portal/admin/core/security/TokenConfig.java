/*
 * Holds the token configuration as a JSON object parsed from text.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The token configuration, a JSON object.
 */
public class TokenConfig extends JSONObject {

  public TokenConfig(String json) {
    super(json);
  }
}
