/*
 * Stand-in for the outside library's interface of objects that write themselves as JSON.
 */
package com.esri.arcgis.discovery.json;

public interface JSONSerializable {

  JSONObject toJSON();
}
