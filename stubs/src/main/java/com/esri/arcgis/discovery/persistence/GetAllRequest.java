/*
 * Stand-in for the outside library's request for all items of a container.
 */
package com.esri.arcgis.discovery.persistence;

public class GetAllRequest {

  private String containerName;
  private ConfigFilter filter;

  public String getContainerName() {
    return containerName;
  }

  public GetAllRequest setContainerName(String containerName) {
    this.containerName = containerName;
    return this;
  }

  public ConfigFilter getFilter() {
    return filter;
  }

  public GetAllRequest setFilter(ConfigFilter filter) {
    this.filter = filter;
    return this;
  }
}
