/*
 * Stand-in for the outside library's connection settings of a configuration persistence.
 */
package com.esri.arcgis.discovery.persistence;

public class ConfigPersistenceConnection {

  private final String type;
  private String userName;
  private String password;
  private String databaseDriver;
  private String connectionString;

  public ConfigPersistenceConnection(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setDatabaseDriver(String databaseDriver) {
    this.databaseDriver = databaseDriver;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }
}
