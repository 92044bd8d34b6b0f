/*
 * Stand-in for the outside library's identity (user or group) store configuration.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

public class IdentityStoreConfig implements JSONSerializable {

  private final IdentityStoreType type;
  private final JSONObject properties;
  private final JSONObject userProperties;

  public IdentityStoreConfig(IdentityStoreType type, JSONObject properties, JSONObject userProperties) {
    this.type = type;
    this.properties = properties == null ? new JSONObject() : properties;
    this.userProperties = userProperties == null ? new JSONObject() : userProperties;
  }

  public IdentityStoreType getType() {
    return type;
  }

  public static IdentityStoreConfig fromJSONString(String json) {
    JSONObject config = new JSONObject(json);
    return new IdentityStoreConfig(IdentityStoreType.valueOf(config.getString("type")),
        config.has("properties") ? config.getJSONObject("properties") : null,
        config.has("userProperties") ? config.getJSONObject("userProperties") : null);
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("type", type.name());
    json.put("properties", properties);
    json.put("userProperties", userProperties);
    return json;
  }
}
