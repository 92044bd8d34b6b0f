/*
 * Stand-in for the outside REST library's error with an HTTP code and details.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpException extends RuntimeException {

  private final int errorCode;
  private final List<String> details = new ArrayList<String>();

  public HttpException(String message) {
    this(500, message, null, null);
  }

  public HttpException(int errorCode, String message, Throwable cause, String[] details) {
    super(message, cause);
    this.errorCode = errorCode;
    if (details != null) {
      this.details.addAll(Arrays.asList(details));
    }
  }

  public int getErrorCode() {
    return errorCode;
  }

  public List<String> getDetails() {
    return details;
  }
}
