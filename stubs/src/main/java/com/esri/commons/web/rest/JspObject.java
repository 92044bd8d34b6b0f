/*
 * Stand-in for the outside REST library's response model: the object to answer with, its
 * breadcrumbs and its resources.
 */
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class JspObject {

  private Object object;
  private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();
  private final Map<String, String> resources = new LinkedHashMap<String, String>();

  public Object getObject() {
    return object;
  }

  public void setObject(Object object) {
    this.object = object;
  }

  public Map<String, String> getBreadcrumbs() {
    return breadcrumbs;
  }

  public Map<String, String> getResources() {
    return resources;
  }
}
