/*
 * Stand-in for the sharing core's content service. No content ships with it: look-ups find
 * nothing, and purchases and entitlement signatures are refused.
 */
package com.esri.gw.content;

import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;

public class GWContent {

  // No content is served, so the proxy base URLs are not kept
  public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
  }

  public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps) {
  }

  public GWListingResource getListingByItemId(String itemId) {
    return null;
  }

  public GWRegisteredApp getRegisteredApp(String itemId) {
    return null;
  }

  public GWItemProvision getItemProvision(String itemId, String accountId) {
    return null;
  }

  public void provisionPurchase(GWListingResource listing, GWUser user, GWItemProvision provision) {
    throw new IllegalStateException("Purchases are refused.");
  }

  public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String signature, String entitlements) {
    throw new IllegalStateException("The entitlement signature is refused.");
  }

  public boolean validateOrgEntitlementCounts(String itemId, String accountId, String entitlements) {
    return false;
  }

  public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements,
      GWItemProvision provision) {
    throw new IllegalStateException("Entitlements are refused.");
  }
}
