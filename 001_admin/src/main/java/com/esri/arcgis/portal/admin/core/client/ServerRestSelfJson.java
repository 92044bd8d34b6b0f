/*
 * Wraps a server's rest-self answer as a JSON object parsed from its text.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer of a server's rest self.
 */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
