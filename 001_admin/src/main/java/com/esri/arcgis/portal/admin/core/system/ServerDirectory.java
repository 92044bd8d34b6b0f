/*
 * Describes one site folder by name, path, type and an optional description, and converts it to
 * and from JSON for storing and for site export and import. createNewSite builds one per
 * ServerDirectoryType, and SystemManager saves edits only after the folder exists.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A named folder that the site keeps one kind of data in.
 */
public class ServerDirectory implements JSONSerializable {

  private String name;
  private String directoryPath;
  private ServerDirectoryType directoryType;
  private String description;

  /**
   * The path parameter becomes directoryPath; it appears as physicalPath in JSON.
   */
  public ServerDirectory(String name, String physicalPath, ServerDirectoryType directoryType) {
    this.name = name;
    this.directoryPath = physicalPath;
    this.directoryType = directoryType;
  }

  public String getName() {
    return name;
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  public void setDirectoryPath(String directoryPath) {
    this.directoryPath = directoryPath;
  }

  public ServerDirectoryType getDirectoryType() {
    return directoryType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("name", name);
    // The keys here must match those read by fromJSONString, or an exported site cannot be
    // imported.
    json.put("physicalPath", directoryPath);
    // The type is stored by enum name, for example DB.
    json.put("directoryType", directoryType.name());
    json.put("description", description);
    return json;
  }

  public static ServerDirectory fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // A missing name, path or type throws. A type other than DB or INDEX makes valueOf throw an
    // IllegalArgumentException.
    ServerDirectory directory = new ServerDirectory(object.getString("name"),
        object.getString("physicalPath"), ServerDirectoryType.valueOf(object.getString("directoryType")));
    // The description is optional and comes back as null when absent.
    directory.setDescription(object.optString("description", null));
    return directory;
  }
}
