/*
 * Reports a request that cannot be served as asked, always with HTTP status 400, carrying a
 * message, a cause and detail lines.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

/**
 * A request that can't be served as asked (HTTP 400), with its details.
 */
public class BadRequestException extends HttpException {

  public BadRequestException(String message, Throwable cause, String[] details) {
    super(400, message, cause, details);
  }
}
