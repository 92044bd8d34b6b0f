/*
 * Stand-in for the sharing core's accounts service; the host name that account URLs are built
 * on is not kept, as no accounts are served here.
 */
package com.esri.gw.account;

public class GWAccounts {

  public void setPortalHostname(String portalHostname) {
  }
}
