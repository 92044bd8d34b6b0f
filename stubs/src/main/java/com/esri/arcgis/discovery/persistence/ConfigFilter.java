/*
 * Stand-in for the outside library's filter of the items that a get-all request returns.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public interface ConfigFilter {

  boolean accept(String itemName, InputStream contentStream);
}
