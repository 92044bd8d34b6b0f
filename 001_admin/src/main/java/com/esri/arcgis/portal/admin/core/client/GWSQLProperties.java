/*
 * Loads the gateway database's SQL statements from the bundled gwsql.properties once, when the
 * class is first used, and hands them out by key. An unknown key gives null.
 */
package com.esri.arcgis.portal.admin.core.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The gateway database's SQL statements, from gwsql.properties.
 */
public class GWSQLProperties {

  private static final Properties SQL = new Properties();

  static {
    try (InputStream in = GWSQLProperties.class.getResourceAsStream("/gwsql.properties")) {
      SQL.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String get(String name) {
    return SQL.getProperty(name);
  }
}
