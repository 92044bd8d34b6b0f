package com.esri.arcgis.portal.util;

/**
 * The config store's cryptographer; nothing in this program encrypts through it yet.
 */
public class Cryptographer {
}
