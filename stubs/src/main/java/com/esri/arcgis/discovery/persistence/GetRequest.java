/*
 * Stand-in for the outside library's request for one item.
 */
package com.esri.arcgis.discovery.persistence;

public class GetRequest {

  private RequestType type;
  private String containerName;
  private String configItemName;

  public RequestType getType() {
    return type;
  }

  public GetRequest setType(RequestType type) {
    this.type = type;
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
