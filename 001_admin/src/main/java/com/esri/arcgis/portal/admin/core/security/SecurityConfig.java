/*
 * Holds the site's security configuration: a user store, a group store and free-form properties,
 * serialized to and parsed from JSON. A store that is left out, whether as null or as a missing
 * JSON key, is replaced by a built-in store. toJSON therefore always has both store configurations
 * to write.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * The site's security configuration: its user and group stores (the built-in store where none
 * is given) and its properties.
 */
public class SecurityConfig implements JSONSerializable {

  private IdentityStoreConfig userStoreConfig;
  private IdentityStoreConfig groupStoreConfig;
  /**
   * Starts empty, so toJSON writes an empty object when nothing was set. setProperties keeps the
   * given object itself, and getProperties hands out that same live object.
   */
  private JSONObject properties = new JSONObject();

  public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
    setIdentityStores(userStoreConfig, groupStoreConfig);
  }

  public void setIdentityStores(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
    this.userStoreConfig = userStoreConfig == null ? builtin() : userStoreConfig;
    this.groupStoreConfig = groupStoreConfig == null ? builtin() : groupStoreConfig;
  }

  public JSONObject getProperties() {
    return properties;
  }

  public void setProperties(JSONObject properties) {
    this.properties = properties;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("userStoreConfig", userStoreConfig.toJSON());
    json.put("groupStoreConfig", groupStoreConfig.toJSON());
    json.put("properties", properties);
    return json;
  }

  public static SecurityConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    SecurityConfig config = new SecurityConfig(store(object, "userStoreConfig"), store(object, "groupStoreConfig"));
    // Properties are taken only when present as a JSON object; otherwise the empty default stays.
    if (object.optJSONObject("properties") != null) {
      config.setProperties(object.getJSONObject("properties"));
    }
    return config;
  }

  private static IdentityStoreConfig store(JSONObject object, String key) {
    // The stored value is turned back into text and parsed again by IdentityStoreConfig.
    return object.has(key) ? IdentityStoreConfig.fromJSONString(object.get(key).toString()) : null;
  }

  private static IdentityStoreConfig builtin() {
    return new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
  }
}
