/*
 * Writes three log records through the portal admin logger into a temporary folder, then checks
 * LogManager.queryLocal by level, message filter, page size and time bound.
 */
package com.esri.arcgis.portal.admin.core.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log query, which the hidden filter charset names keep from HTTP: level, time, filter and
 * page of the log records.
 */
class LogManagerTest {

  @TempDir
  Path logs;

  @AfterEach
  void restoreLogSettings() {
    // Resets the logger factory so that later tests stop writing into the deleted temporary
    // folder.
    LoggerFactory.setLogConfig(new LogConfig());
  }

  @Test
  void queryFiltersByLevelTimeAndFilterAndPages() throws Exception {
    LogConfig config = new LogConfig();
    config.setLogDir(logs.toString());
    // DEBUG is needed for the detail record to be written at all.
    config.setLogLevel(Level.DEBUG);
    LoggerFactory.setLogConfig(config);
    Logger logger = LoggerFactory.getPortalAdminLogger();
    logger.log(Level.SEVERE, "first");
    logger.debug("detail");
    // The pause gives the WARNING record a distinct, later time, so the order of results is fixed.
    Thread.sleep(5L);
    logger.log(Level.WARNING, "second");
    LogManager manager = new LogManager();

    // At WARNING the debug record drops out, leaving first and second; a page of one holds the
    // newer record, second, and hasMore shows that another remains.
    JSONObject warnings = manager.queryLocal(new LogQueryRequest(null, null, Level.WARNING, null, 1, false));
    assertEquals("second", warnings.getJSONArray("logMessages").getJSONObject(0).getString("message"));
    assertTrue(warnings.getBoolean("hasMore"));

    LogQueryFilter filter = new LogQueryFilter("{\"message\":[\"first\",\"detail\"]}");
    // Matching either message at DEBUG level returns both the first record and the detail record.
    JSONObject filtered = manager.queryLocal(new LogQueryRequest(null, null, Level.DEBUG, filter, 10, false));
    assertEquals(2, filtered.getJSONArray("logMessages").length());

    // A first time argument one minute ahead matches none of the records just written.
    long future = System.currentTimeMillis() + 60000L;
    assertEquals(0, manager.queryLocal(new LogQueryRequest(future, null, Level.DEBUG, null, 10, false))
        .getJSONArray("logMessages").length());
  }
}
