/*
 * Wraps the registered WebAdaptor objects in an ObjectList, passing the items and the resource
 * name straight to it.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.util.ObjectList;

import java.util.List;

/**
 * The list of registered web adaptors.
 */
public class WebAdaptorInfos extends ObjectList<WebAdaptor> {

  public WebAdaptorInfos(List<WebAdaptor> items, String resourceName) {
    super(items, resourceName);
  }
}
