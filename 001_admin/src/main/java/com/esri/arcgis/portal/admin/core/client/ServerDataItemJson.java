/*
 * Wraps a data item registered with a server, parsed from JSON text, and exposes the item's type
 * field. egdb is the one item type named here.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A data item registered with a server, as JSON; toString gives the JSON text.
 */
public class ServerDataItemJson extends JSONObject {

    public enum ItemType {
        egdb
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString("type");
    }
}
