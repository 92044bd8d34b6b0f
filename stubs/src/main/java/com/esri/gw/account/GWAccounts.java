/*
 * Stand-in for the sharing core's accounts service; it keeps the host name that account URLs
 * are built on.
 */
package com.esri.gw.account;

public class GWAccounts {

  private volatile String portalHostname;

  public void setPortalHostname(String portalHostname) {
    this.portalHostname = portalHostname;
  }
}
