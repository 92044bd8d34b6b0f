/*
 * Stand-in for the outside library's configuration item: an item whose content is a stream.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

public class ConfigItem extends AbstractItem {

  private InputStream content;

  public InputStream getContent() {
    return content;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }
}
