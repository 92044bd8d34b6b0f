/*
 * Stand-in for the sharing core's site information; init() reloads it, which here has nothing
 * to load.
 */
package com.esri.gw.account;

public class GWInfo {

  public void init() {
  }
}
