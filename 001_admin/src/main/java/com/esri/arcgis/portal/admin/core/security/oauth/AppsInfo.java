/*
 * Holds a registered OAuth app's information as a JSON object. The setters write appId and
 * redirectURIs into it, and toJSON returns the object itself.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The information of a registered OAuth app.
 */
public class AppsInfo extends JSONObject implements JSONSerializable {

  public void setAppId(String appId) {
    put("appId", appId);
  }

  public void setRedirectURIs(RedirectURIs redirectURIs) {
    put("redirectURIs", redirectURIs.getRedirectURIs());
  }

  @Override
  public JSONObject toJSON() {
    return this;
  }
}
