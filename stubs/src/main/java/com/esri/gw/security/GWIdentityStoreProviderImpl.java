/*
 * Stand-in for the sharing core's identity store provider; init() reloads the store settings,
 * which here only notes the time of the load.
 */
package com.esri.gw.security;

public class GWIdentityStoreProviderImpl {

  public static boolean E;

  private volatile long loadedAt;

  public void init() {
    loadedAt = System.currentTimeMillis();
  }
}
