/*
 * Stand-in for the sharing core's security request handler; init() reloads the security
 * settings, which here has nothing to load.
 */
package com.esri.gw.security;

public class GWSecurityRequestHandlerPortalImpl {

  public void init() {
  }
}
