package com.esri.gw.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The gateway's log: writes through commons-logging.
 */
public class PortalLogger {

    private static final Log LOG = LogFactory.getLog(PortalLogger.class);

    public static void debug(String message) {
        LOG.debug(message);
    }

    public static void debug(Throwable t) {
        LOG.debug(t.getLocalizedMessage(), t);
    }

    // The message is a GWLogCode, its params(..) result or any object; it is written as text
    public static void log(Level level, Object message) {
        String text = String.valueOf(message);
        switch (level) {
            case SEVERE:
                LOG.error(text);
                break;
            case WARNING:
                LOG.warn(text);
                break;
            default:
                LOG.info(text);
        }
    }
}
