/*
 * Stand-in for the outside library's logger factory; it also holds the log settings in force.
 */
package com.esri.arcgis.discovery.logging;

public class LoggerFactory {

  private static final Logger PORTAL_ADMIN_LOGGER = new Logger();
  private static volatile LogConfig logConfig = new LogConfig();

  public static Logger getPortalAdminLogger() {
    return PORTAL_ADMIN_LOGGER;
  }

  public static LogConfig getLogConfig() {
    return logConfig;
  }

  public static void setLogConfig(LogConfig config) {
    logConfig = config;
  }
}
