/*
 * Wraps a server's security-configuration answer as a JSON object parsed from its text.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer of a server's security configuration.
 */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
