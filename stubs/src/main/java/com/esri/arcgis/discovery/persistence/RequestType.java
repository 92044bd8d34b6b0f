/*
 * Stand-in for the outside library's kinds of persistence request.
 */
package com.esri.arcgis.discovery.persistence;

public enum RequestType {
  CONTAINER, ITEM
}
