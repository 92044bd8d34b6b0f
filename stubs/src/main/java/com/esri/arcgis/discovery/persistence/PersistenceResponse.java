/*
 * Stand-in for the outside library's answer to a persistence request.
 */
package com.esri.arcgis.discovery.persistence;

import java.util.List;

public class PersistenceResponse {

  private final String eTag;
  private final AbstractItem item;
  private final List<AbstractItem> itemsList;

  PersistenceResponse(String eTag, AbstractItem item, List<AbstractItem> itemsList) {
    this.eTag = eTag;
    this.item = item;
    this.itemsList = itemsList;
  }

  public String getETag() {
    return eTag;
  }

  public AbstractItem getItem() {
    return item;
  }

  public List<AbstractItem> getItemsList() {
    return itemsList;
  }
}
