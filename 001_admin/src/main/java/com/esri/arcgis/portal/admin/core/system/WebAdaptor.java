/*
 * A web adaptor registered with the site, identified by an id and its URL, with optional machine
 * details, description and ports. It converts to and from JSON for the store and for site export
 * and import. SystemManager keys edits and removals by its id.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.UUID;

/**
 * A web adaptor registered with the site.
 */
public class WebAdaptor implements JSONSerializable {

  private final String id;
  private final String machineName;
  private final String machineIP;
  private final String url;
  private String description;
  private int httpPort;
  private int httpsPort;

  public WebAdaptor(String url, String machineName, String machineIP) {
    // Generates a 32-character hexadecimal id from a random UUID with its dashes removed. The
    // ports start at 0 and the description at null.
    this(UUID.randomUUID().toString().replace("-", ""), machineName, machineIP, null, url, 0, 0);
  }

  public WebAdaptor(String id, String machineName, String machineIP, String description, String url,
      int httpPort, int httpsPort) {
    this.id = id;
    this.machineName = machineName;
    this.machineIP = machineIP;
    this.description = description;
    this.url = url;
    this.httpPort = httpPort;
    this.httpsPort = httpsPort;
  }

  public String getId() {
    return id;
  }

  public String getURL() {
    return url;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public void setHttpPort(int httpPort) {
    this.httpPort = httpPort;
  }

  public int getHttpsPort() {
    return httpsPort;
  }

  public void setHttpsPort(int httpsPort) {
    this.httpsPort = httpsPort;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public JSONObject toJSON() {
    // The keys must match those read by fromJSONString for export and import to round-trip.
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("url", url);
    json.put("machineName", machineName);
    json.put("machineIP", machineIP);
    json.put("description", description);
    json.put("httpPort", httpPort);
    json.put("httpsPort", httpsPort);
    return json;
  }

  public static WebAdaptor fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // The id and URL are required and throw when missing. Other fields are optional, with null for
    // text and 0 for ports.
    return new WebAdaptor(object.getString("id"), object.optString("machineName", null),
        object.optString("machineIP", null), object.optString("description", null), object.getString("url"),
        object.optInt("httpPort"), object.optInt("httpsPort"));
  }
}
