/*
 * Looks up admin settings by name, letting a JVM system property override the bundled
 * admin.properties. The bundled file is loaded once, when the class is first used, and a read
 * failure there stops the class from loading.
 */
package com.esri.arcgis.portal.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The admin settings: a system property of the same name, else the bundled admin.properties
 * (no system property has a blank name).
 */
public class AdminProperties {

  private static final Properties DEFAULTS = new Properties();

  static {
    try (InputStream in = AdminProperties.class.getResourceAsStream("/admin.properties")) {
      DEFAULTS.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String get(String name) {
    // System.getProperty rejects an empty name, so an empty name goes straight to the bundled
    // defaults.
    String value = name.isEmpty() ? null : System.getProperty(name);
    return value != null ? value : DEFAULTS.getProperty(name);
  }

  public static int getInt(String name) {
    // Throws NumberFormatException when the setting is absent or is not a whole number.
    return Integer.parseInt(get(name));
  }
}
