/*
 * Derives the config, ssl, logs and index folders from the absolute form of the portal.home
 * property, which is read again on every call.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.portal.admin.AdminProperties;

import java.io.File;

/**
 * Finds the folders under the home folder (the portal.home setting).
 */
public class PathFinder {

  /**
   * A relative portal.home resolves against the working directory; for "/opt/p", getConfigDir
   * gives "/opt/p/config" on Unix.
   */
  public static String getHomeDir() {
    return new File(AdminProperties.get("portal.home")).getAbsolutePath();
  }

  public static String getConfigDir() {
    return getHomeDir() + File.separator + "config";
  }

  public static String getSSLDir() {
    return getHomeDir() + File.separator + "ssl";
  }

  public static String getLogsDir() {
    return getHomeDir() + File.separator + "logs";
  }

  public static String getIndexServiceDir() {
    return getHomeDir() + File.separator + "index";
  }
}
