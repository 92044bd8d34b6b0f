/*
 * The gateway's three log levels; PortalLogger maps each one by name to the server's level.
 */
package com.esri.gw.logging;

/**
 * Levels of the gateway's log records.
 */
public enum Level {
    SEVERE, WARNING, INFO
}
