/*
 * Stand-in for the sharing core's provision (subscription) of an item to an account.
 */
package com.esri.gw.data;

public class GWItemProvision {

  private String accountId;
  private String purchaserAccountId;
  private String provisionedItemId;

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public void setPurchaserAccountId(String purchaserAccountId) {
    this.purchaserAccountId = purchaserAccountId;
  }

  public void setProvisionedItemId(String provisionedItemId) {
    this.provisionedItemId = provisionedItemId;
  }
}
