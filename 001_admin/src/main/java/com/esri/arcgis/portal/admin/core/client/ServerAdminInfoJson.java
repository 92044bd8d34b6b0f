/*
 * Wraps a server's admin-info answer as a JSON object parsed from its text.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer of a server's admin info.
 */
public class ServerAdminInfoJson extends JSONObject {

    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
