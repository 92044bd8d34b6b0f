/*
 * Stand-in for the outside library's log settings: folder, level and the days a log file is kept.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

public class LogConfig {

  private String logDir;
  private Level logLevel = Level.WARNING;
  private int maxLogFileAge = 90;

  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public Level getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  public int getMaxLogFileAge() {
    return maxLogFileAge;
  }

  public void setMaxLogFileAge(int maxLogFileAge) {
    this.maxLogFileAge = maxLogFileAge;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("logDir", logDir);
    json.put("logLevel", logLevel.toString());
    json.put("maxLogFileAge", maxLogFileAge);
    return json;
  }

  public static LogConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    LogConfig config = new LogConfig();
    config.setLogDir(object.optString("logDir", null));
    config.setLogLevel(Level.parse(object.optString("logLevel", "WARNING")));
    config.setMaxLogFileAge(object.optInt("maxLogFileAge", 90));
    return config;
  }
}
