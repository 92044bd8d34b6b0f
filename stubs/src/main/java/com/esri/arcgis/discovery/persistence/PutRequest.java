/*
 * Stand-in for the outside library's request that stores one item.
 */
package com.esri.arcgis.discovery.persistence;

public class PutRequest {

  private RequestType type;
  private AbstractItem item;

  public RequestType getType() {
    return type;
  }

  public PutRequest setType(RequestType type) {
    this.type = type;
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
