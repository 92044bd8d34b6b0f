/*
 * Forwards gateway log calls to the portal admin logger, which is held in a static field fetched
 * once when the class loads.
 */
package com.esri.gw.logging;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The gateway's log: writes through the server's logger, into the log folder the start sets.
 */
public class PortalLogger {

    private static final Logger LOGGER = LoggerFactory.getPortalAdminLogger();

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    // The throwable with its stack trace
    public static void debug(Throwable t) {
        StringWriter trace = new StringWriter();
        // Prints the full trace, causes included, into a string so that it goes out as one debug
        // record.
        t.printStackTrace(new PrintWriter(trace));
        LOGGER.debug(trace.toString());
    }

    // The message is a GWLogCode, its params(..) result or any object; it is written as text
    public static void log(Level level, Object message) {
        // Converts by constant name, so each gateway level relies on the server's Level.parse
        // accepting that same name.
        LOGGER.log(com.esri.arcgis.discovery.logging.Level.parse(level.name()), message);
    }
}
