/*
 * Stand-in for the sharing core's provision (subscription) of an item to an account. Purchases
 * and entitlements are refused here, so its settings are not kept.
 */
package com.esri.gw.data;

public class GWItemProvision {

  public void setAccountId(String accountId) {
  }

  public void setPurchaserAccountId(String purchaserAccountId) {
  }

  public void setProvisionedItemId(String provisionedItemId) {
  }
}
