/*
 * Wraps a list of JSON-serializable items so the list serializes as one JSON object that maps a
 * resource name to an array of each item's JSON. A null list yields an empty array under that
 * name.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

public class ObjectList<T extends JSONSerializable> implements JSONSerializable {

  private List<T> items;
  private String resourceName;
  public static boolean iterateOnce;


  public ObjectList(List<T> items,String resourceName) {
    this.items = items;
    this.resourceName = resourceName;
  }

  public List<T> get(){
    return this.items;
  }

  @Override
  public JSONObject toJSON(){
    // The static flag is copied once, so each call reads it a single time. When it is true, only
    // the first item is added to the array.
    boolean stopAfterFirst = iterateOnce;
    JSONObject jObj = new JSONObject();

    JSONArray arr = new JSONArray();

    if (items != null) {
      for (T t : items) {
        arr.put(t.toJSON());
        if (stopAfterFirst) {
          break;
        }
      }
    }

    jObj.put(resourceName, arr);

    return jObj;
  }

}
