/*
 * The directory kinds; createNewSite makes one folder per constant, named in lower case, such as
 * db.
 */
package com.esri.arcgis.portal.admin.core.system;

/**
 * The kinds of server directory.
 */
public enum ServerDirectoryType {
  DB, INDEX
}
