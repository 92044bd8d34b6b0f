/*
 * Holds the fixed referer value that requests to a server carry.
 */
package com.esri.arcgis.portal.admin.core.client;

/**
 * The referer that requests to a server carry.
 */
public class DefaultReferer {
    public static final String value = "http://localhost/portaladmin";
}
