/*
 * Stand-in for the sharing core's identity store provider; init() reloads the store settings,
 * which here has nothing to load.
 */
package com.esri.gw.security;

public class GWIdentityStoreProviderImpl {

  public static boolean E;

  public void init() {
  }
}
