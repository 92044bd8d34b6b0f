/*
 * Stand-in for the sharing core's site information; init() reloads it, which here only notes
 * the time of the load.
 */
package com.esri.gw.account;

public class GWInfo {

  private volatile long loadedAt;

  public void init() {
    loadedAt = System.currentTimeMillis();
  }
}
