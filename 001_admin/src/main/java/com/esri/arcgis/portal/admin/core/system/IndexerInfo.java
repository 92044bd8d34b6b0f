/*
 * Holds the index service settings as a JSON object parsed from text; the store keeps it through
 * putIndexerInfo.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The configuration of the index service, a JSON object.
 */
public class IndexerInfo extends JSONObject {

  public IndexerInfo(String json) {
    super(json);
  }
}
