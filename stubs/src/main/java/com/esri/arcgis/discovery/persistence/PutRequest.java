/*
 * Stand-in for the outside library's request that stores one item.
 */
package com.esri.arcgis.discovery.persistence;

public class PutRequest {

  private AbstractItem item;

  // The request names what it reads or stores: the type is not kept
  public PutRequest setType(RequestType type) {
    return this;
  }

  public AbstractItem getItem() {
    return item;
  }

  public PutRequest setItem(AbstractItem item) {
    this.item = item;
    return this;
  }
}
