/*
 * Stand-in for the outside library's persistence factory: every connection is served by the
 * file-system persistence, whose folder is the connection string.
 */
package com.esri.arcgis.discovery.persistence;

public class ConfigPersistenceFactory {

  public static ConfigPersistence getConfigPersistence(ConfigPersistenceConnection connection)
      throws Exception {
    return new FileSystemConfigPersistence(connection.getConnectionString());
  }
}
