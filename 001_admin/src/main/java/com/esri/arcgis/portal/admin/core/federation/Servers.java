/*
 * Presents a list of federated servers as an ObjectList under the given resource name.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * A JSON list of federated servers.
 */
public class Servers extends ObjectList<Server> {

  public Servers(List<Server> servers, String resourceName) {
    super(servers, resourceName);
  }
}
