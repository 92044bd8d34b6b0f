/*
 * Stand-in for the sharing core's organization entitlements of an item, read from JSON.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

public class GWItemOrgEntitlements {

  private final JSONObject json;

  private GWItemOrgEntitlements(JSONObject json) {
    this.json = json;
  }

  public static GWItemOrgEntitlements fromJson(JSONObject json) {
    return new GWItemOrgEntitlements(json);
  }
}
