/*
 * Stand-in for the outside library's JSON exception.
 */
package com.esri.arcgis.discovery.json;

public class JSONException extends RuntimeException {
}
