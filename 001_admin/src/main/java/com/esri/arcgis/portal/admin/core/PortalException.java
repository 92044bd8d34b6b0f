/*
 * Unchecked error raised by the admin core.
 */
package com.esri.arcgis.portal.admin.core;

/**
 * An error of the admin core.
 */
public class PortalException extends RuntimeException {

  public PortalException(String message) {
    super(message);
  }

  public PortalException(Throwable cause) {
    // Takes the cause's message as its own, so callers see the underlying text.
    super(cause.getMessage(), cause);
  }
}
