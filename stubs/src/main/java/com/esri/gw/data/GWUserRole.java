/*
 * Not a stand-in: the gateway's own user roles, kept in the stand-ins module beside the
 * stand-ins that use them (that module is built first).
 */
package com.esri.gw.data;

public enum GWUserRole {
  account_admin, account_publisher, account_user;

  // The role of the given name, ignoring case
  public static GWUserRole fromString(String name) {
    for (GWUserRole role : values()) {
      if (role.name().equalsIgnoreCase(name)) {
        return role;
      }
    }
    throw new IllegalArgumentException("Unknown user role: " + name);
  }
}
