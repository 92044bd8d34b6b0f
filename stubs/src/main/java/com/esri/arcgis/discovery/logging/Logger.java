/*
 * Stand-in for the outside library's logger: appends one JSON line a record to a file in the
 * folder of the current log settings, for records at or above their level.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Logger {

  public static final String LOG_FILE = "admin.log";

  public void log(Level level, Object message) {
    LogConfig config = LoggerFactory.getLogConfig();
    if (config.getLogDir() == null || level.intValue() < config.getLogLevel().intValue()) {
      return;
    }
    JSONObject record = new JSONObject();
    record.put("time", System.currentTimeMillis());
    record.put("type", level.toString());
    record.put("message", String.valueOf(message));
    record.put("user", UserContext.getUserName());
    try {
      Files.write(new File(config.getLogDir(), LOG_FILE).toPath(), (record.toString() + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void debug(String message) {
    log(Level.DEBUG, message);
  }
}
