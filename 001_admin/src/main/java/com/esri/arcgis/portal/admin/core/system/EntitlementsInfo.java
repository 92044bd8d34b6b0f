/*
 * Wraps the entitlement list that SystemManager.getEntitlements reads from the store for one item.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

/**
 * A stored list of entitlements (JSON objects).
 */
public class EntitlementsInfo {

  /**
   * Holds the list as given, so changes to the caller's list show here.
   */
  private final List entitlements;

  public EntitlementsInfo(List entitlements) {
    this.entitlements = entitlements;
  }

  public List getEntitlements() {
    return entitlements;
  }
}
