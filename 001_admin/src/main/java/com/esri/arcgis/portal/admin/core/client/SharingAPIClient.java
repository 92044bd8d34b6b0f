/*
 * Sends requests to the sharing REST endpoint on this machine, addressed by its fully qualified
 * host name and the portal.http.port setting. The only call posts a clear-cache request.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.arcgis.portal.util.IPUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the sharing endpoint of this machine's site.
 */
public class SharingAPIClient {

  public static final String CLEAR_CACHE_PATH = "/sharing/rest/clearCache";
  public static final String RESOURCE_PARAMETER = "resource";

  // The sharing endpoint is this machine's, so the site's connection is not kept
  public SharingAPIClient(ConfigStoreConnection connection) {
  }

  // Posts the clear-cache request's JSON body to the sharing endpoint
  public void clearCache(String body) {
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put("f", "json");
      params.put(RESOURCE_PARAMETER, body);
      String url = "http://" + IPUtil.getFQLocalHost() + ":" + AdminProperties.get("portal.http.port")
          + CLEAR_CACHE_PATH;
      // The response is closed at once without being read. Any failure, including one while
      // building the URL, surfaces as a PortalException.
      HttpClient.post(url, params, null).close();
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }
}
