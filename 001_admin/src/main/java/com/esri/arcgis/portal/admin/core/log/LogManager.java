/*
 * Manages this machine's log files. init puts the stored settings in force at start-up, and later
 * updates apply new settings and also save them to the config store. The local clean and query
 * work on the .log files in the folder that LoggerFactory currently uses. Applying settings always
 * fills in a missing log folder, creates it, hands the settings to LoggerFactory and deletes files
 * past the maximum age, so clean and query see the folder of the last settings applied.
 */
package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This machine's logs: their settings, their cleaning and their query.
 */
public class LogManager {

  // Puts the stored log settings in force; where none can be read, the default ones (the log
  // folder under the home folder)
  public void init() {
    LogConfig config = null;
    // Only an initialized site has a config store to read from. A PortalException while reading,
    // or no stored settings, falls back to the defaults instead of failing start-up.
    try {
      if (SiteManager.getInstance().isSiteInitialized()) {
        config = SiteManager.getInstance().getConfigStore().getLogConfig();
      }
    } catch (PortalException e) {
      config = null;
    }
    apply(config == null ? new LogConfig() : config);
  }

  public void updateLogConfigurationLocal(LogConfig config) {
    // The settings are applied before saving, so the stored copy already has its log folder filled
    // in. If saving fails, the new settings stay in force on this machine only.
    apply(config);
    SiteManager.getInstance().getConfigStore().putLogConfig(config);
  }

  public void cleanAllLogsLocal() throws IOException {
    // Long.MAX_VALUE as the cutoff takes every .log file whatever its age. A file that cannot be
    // deleted stops the loop with an IOException, and the remaining files are left.
    for (File file : logFiles(LoggerFactory.getLogConfig().getLogDir(), Long.MAX_VALUE)) {
      Files.delete(file.toPath());
    }
  }

  // The records of the log files in the time range, at or above the level and passing the
  // filter, newest first, one page
  public JSONObject queryLocal(LogQueryRequest request) throws IOException {
    List<JSONObject> records = new ArrayList<JSONObject>();
    for (File file : logFiles(LoggerFactory.getLogConfig().getLogDir(), Long.MAX_VALUE)) {
      // Each line of each .log file is read as one JSON record carrying a numeric time and a type
      // that names a level.
      for (String line : Files.readAllLines(file.toPath())) {
        JSONObject record = new JSONObject(line);
        long time = record.getLong("time");
        // Start and end are both inclusive, and a null one leaves that side open. For example,
        // start 1000 and end 2000 keep records timed 1000 through 2000. The record's type must
        // also parse as a Level at least as severe as the requested one.
        if ((request.getStartTime() == null || time >= request.getStartTime())
            && (request.getEndTime() == null || time <= request.getEndTime())
            && Level.parse(record.getString("type")).intValue() >= request.getLevel().intValue()
            && (request.getFilter() == null || request.getFilter().accept(record))) {
          records.add(record);
        }
      }
    }
    // Sorted newest first, so the page holds the most recent matches.
    records.sort(Comparator.comparingLong((JSONObject record) -> record.getLong("time")).reversed());
    JSONArray page = new JSONArray();
    // The page is always the first pageSize records, with no offset. For example, pageSize 100
    // with 250 matches returns records 0 to 99 and sets hasMore to true.
    for (JSONObject record : records.subList(0, Math.min(request.getPageSize(), records.size()))) {
      page.put(record);
    }
    JSONObject result = new JSONObject();
    result.put("hasMore", records.size() > request.getPageSize());
    result.put("logMessages", page);
    return result;
  }

  // Puts the settings in force and removes the log files older than they keep
  private static void apply(LogConfig config) {
    // A missing or empty folder setting is replaced inside the config object itself, so the
    // caller's object holds the default folder afterwards.
    if (config.getLogDir() == null || config.getLogDir().isEmpty()) {
      config.setLogDir(PathFinder.getLogsDir());
    }
    new File(config.getLogDir()).mkdirs();
    LoggerFactory.setLogConfig(config);
    // Removes files last modified more than maxLogFileAge days ago; with 90 days, anything
    // unchanged for over 90 days goes. File.delete only returns false on failure, so a file that
    // cannot be deleted is skipped silently.
    for (File file : logFiles(config.getLogDir(),
        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.getMaxLogFileAge()))) {
      file.delete();
    }
  }

  // The log files of the folder last written before the time
  private static File[] logFiles(String folder, long before) {
    // listFiles returns null when the folder is missing or unreadable, which becomes an empty
    // array so callers need no null check. Only regular files whose names end in .log count.
    File[] files = new File(folder).listFiles(
        file -> file.isFile() && file.getName().endsWith(".log") && file.lastModified() < before);
    return files == null ? new File[0] : files;
  }
}
