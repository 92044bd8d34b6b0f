/*
 * Names the roles a federated server can hold. These constant names are what the servers file
 * stores.
 */
package com.esri.arcgis.portal.admin.core.federation;

/**
 * The role a federated server plays; toString gives the name.
 */
public enum ServerRole {
  FEDERATED_SERVER,
  FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING
}
