/*
 * A JSON object telling the store implementation how to reach the config store. ConfigStoreFactory
 * persists it, and SiteManager passes it to the store's connect.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How to reach the site's config store. GenericConfigStore.connect reads every setting under the
 * blank name, so the store's folder is kept under that name.
 */
public class ConfigStoreConnection extends JSONObject {

  public static boolean stopAfterFirst;

  public ConfigStoreConnection(String json) {
    super(json);
  }

  /**
   * Builds the connection that createNewSite uses for a store held in a local folder.
   */
  public static ConfigStoreConnection forFolder(String folder) {
    ConfigStoreConnection connection = new ConfigStoreConnection("{}");
    connection.put("", folder);
    return connection;
  }
}
