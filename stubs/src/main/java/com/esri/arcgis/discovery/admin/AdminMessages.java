/*
 * Stand-in for the outside library's admin messages.
 */
package com.esri.arcgis.discovery.admin;

import java.text.MessageFormat;

public enum AdminMessages {
  SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Invalid credentials: the server could not generate a token."),
  FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server {0} as user {1}: {2}"),
  FAILED_TO_GET_URL("Failed to get {0}."),
  FAILED_TO_POST_URL("Failed to post to {0}.");

  private final String text;

  AdminMessages(String text) {
    this.text = text;
  }

  public String message() {
    return text;
  }

  public String getMessage(Object... params) {
    return MessageFormat.format(text, params);
  }
}
