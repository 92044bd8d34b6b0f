/*
 * Stand-in for the sharing core's registered app of an item.
 */
package com.esri.gw.data;

public class GWRegisteredApp {

  private final String itemId;

  public GWRegisteredApp(String itemId) {
    this.itemId = itemId;
  }

  public String getItemId() {
    return itemId;
  }
}
