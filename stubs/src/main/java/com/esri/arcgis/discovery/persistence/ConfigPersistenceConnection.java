/*
 * Stand-in for the outside library's connection settings of a configuration persistence.
 */
package com.esri.arcgis.discovery.persistence;

public class ConfigPersistenceConnection {

  private String connectionString;

  // The file-system persistence is the one kind: the type is not kept
  public ConfigPersistenceConnection(String type) {
  }

  // A folder takes no user name, password or driver: these keep nothing
  public void setUserName(String userName) {
  }

  public void setPassword(String password) {
  }

  public void setDatabaseDriver(String databaseDriver) {
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }
}
