/*
 * Stand-in for the sharing core's marketplace listing and the item it lists.
 */
package com.esri.gw.data;

public class GWListingResource {

  private final Item item;

  public GWListingResource(Item item) {
    this.item = item;
  }

  public Item getItem() {
    return item;
  }

  /** The listed item. */
  public static class Item {

    private final String id;

    public Item(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
