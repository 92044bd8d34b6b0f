/*
 * Checked exception that site creation and joining throw to refuse a request; it carries only a
 * message.
 */
package com.esri.arcgis.portal.admin.core.site;

/**
 * A site could not be created or joined.
 */
public class SiteCreationException extends Exception {

  public SiteCreationException(String message) {
    super(message);
  }
}
