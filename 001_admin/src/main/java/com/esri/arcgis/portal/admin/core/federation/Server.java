/*
 * Holds one federated server's id, URL, admin URL, role and hosted flag, and converts it to and
 * from the JSON that the registered-servers file stores. A new server starts as FEDERATED_SERVER
 * and not hosted.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A server federated with this site.
 */
public class Server implements JSONSerializable {

  private String id;
  private String url;
  private String adminUrl;
  private ServerRole serverRole = ServerRole.FEDERATED_SERVER;
  private boolean isHosted;

  public Server(String id, String url, String adminUrl) {
    this.id = id;
    this.url = url;
    this.adminUrl = adminUrl;
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public void setServerRole(ServerRole serverRole) {
    this.serverRole = serverRole;
  }

  public void setHosted(boolean isHosted) {
    this.isHosted = isHosted;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("url", url);
    json.put("adminUrl", adminUrl);
    json.put("serverRole", serverRole.toString());
    json.put("isHosted", isHosted);
    return json;
  }

  public static Server fromJSON(JSONObject json) {
    Server server = new Server(json.getString("id"), json.getString("url"), json.getString("adminUrl"));
    // The stored role name must match a ServerRole constant exactly, or valueOf throws
    // IllegalArgumentException.
    server.setServerRole(ServerRole.valueOf(json.getString("serverRole")));
    // A record without isHosted reads as not hosted.
    server.setHosted(json.optBoolean("isHosted"));
    return server;
  }
}
