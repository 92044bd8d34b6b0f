/*
 * Stand-in for the sharing core's security request handler; init() reloads the security
 * settings, which here only notes the time of the load.
 */
package com.esri.gw.security;

public class GWSecurityRequestHandlerPortalImpl {

  private volatile long loadedAt;

  public void init() {
    loadedAt = System.currentTimeMillis();
  }
}
