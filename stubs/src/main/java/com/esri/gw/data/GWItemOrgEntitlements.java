/*
 * Stand-in for the sharing core's organization entitlements of an item. Entitlements are
 * refused here, so the JSON is not kept.
 */
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

public class GWItemOrgEntitlements {

  public static GWItemOrgEntitlements fromJson(JSONObject json) {
    return new GWItemOrgEntitlements();
  }
}
