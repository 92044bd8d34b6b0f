/*
 * A list of ServerDirectory objects with a resource name, built on the shared ObjectList type for
 * listing directories.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * The list of server directories.
 */
public class ServerDirectoryInfos extends ObjectList<ServerDirectory> {

  public ServerDirectoryInfos(List<ServerDirectory> items, String resourceName) {
    super(items, resourceName);
  }
}
