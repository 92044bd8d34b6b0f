/*
 * Carries two user counts that SystemManager.getLicenseInfo reports for the site.
 */
package com.esri.arcgis.portal.admin.core.system;

/**
 * The registered users and how many the licence allows.
 */
public class LicenseInfo {

  private final int currentRegisteredUsers;
  private final int maxRegisteredUsers;

  /**
   * SystemManager passes 1 or 0 for the current users and always 0 for the maximum.
   */
  public LicenseInfo(int currentRegisteredUsers, int maxRegisteredUsers) {
    this.currentRegisteredUsers = currentRegisteredUsers;
    this.maxRegisteredUsers = maxRegisteredUsers;
  }

  public int getCurrentRegisteredUsers() {
    return currentRegisteredUsers;
  }

  public int getMaxRegisteredUsers() {
    return maxRegisteredUsers;
  }
}
