/*
 * Stand-in for the outside library's kinds of identity store.
 */
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType {
  BUILTIN
}
