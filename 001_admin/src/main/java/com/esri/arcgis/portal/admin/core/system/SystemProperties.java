/*
 * Holds the site's system properties as a JSON object parsed from text.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties, a JSON object.
 */
public class SystemProperties extends JSONObject {

  public SystemProperties(String json) {
    super(json);
  }
}
