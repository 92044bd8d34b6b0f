/*
 * Stand-in for the outside library's request for one item.
 */
package com.esri.arcgis.discovery.persistence;

public class GetRequest {

  private String containerName;
  private String configItemName;

  // The request names what it reads or stores: the type is not kept
  public GetRequest setType(RequestType type) {
    return this;
  }

  public String getContainerName() {
    return containerName;
  }

  public GetRequest setContainerName(String containerName) {
    this.containerName = containerName;
    return this;
  }

  public String getConfigItemName() {
    return configItemName;
  }

  public GetRequest setConfigItemName(String configItemName) {
    this.configItemName = configItemName;
    return this;
  }
}
