/*
 * Enumerates the admin API's log and message codes, each bound to a fixed English text. Callers
 * read that text as it stands through message() or toString(), or fill its numbered placeholders
 * through params(). params() wraps the filled text in a LogMessage, so a formatted message is kept
 * apart from a bare code.
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

/**
 * The admin API's log and message codes.
 */
public enum AdminLogCode {
  SITE_NOT_INITIALIZED("site not initialized"),
  SITE_UNAVAILABLE("The site is unavailable: its content directory cannot be reached."),
  SITE_CONFIGURED("A site is already configured on this machine."),
  EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA("Exporting the site is not allowed on the standby machine."),
  IMPORT_NOT_ALLOWED_IN_HA("Importing a site is not allowed in a site of two machines."),
  FAILED_TO_INITIALIZE_PERSISTENCE("Failed to connect to the config store {0}: {1}"),
  ERROR_STORE_NOT_CONNECTED("The config store is not connected."),
  UNRECOGNIZED_APP_ID("Unrecognized app id."),
  OAUTH_APP_GET_APPINFO_PERFORMED("The app information was read."),
  OAUTH_APP_GET_APPINFO_PERFORMED_VERBOSE("The app information was read: {0}"),
  OAUTH_APP_APP_ID_CHANGED("The app id was changed."),
  OAUTH_APP_APP_ID_CHANGED_VERBOSE("The app id {0} was changed to {1}."),
  OAUTH_APP_INFO_UPDATED("The information of the app {0} was updated."),
  FAILED_TO_UPDATE_DB("Failed to update the database.");

  private final String text;

  AdminLogCode(String text) {
    this.text = text;
  }

  public String message() {
    return text;
  }

  /**
   * Fills {0}, {1} and so on through MessageFormat. For example,
   * OAUTH_APP_APP_ID_CHANGED_VERBOSE.params("a", "b") gives "The app id a was changed to b.".
   * Extra arguments are ignored, and a number argument is formatted for the default locale, so
   * 1234 may come out as "1,234".
   */
  public LogMessage params(Object... params) {
    return new LogMessage(MessageFormat.format(text, params));
  }

  @Override
  public String toString() {
    return text;
  }

  /**
   * A code's message with its parameters filled in.
   */
  public static class LogMessage {

    private final String text;

    LogMessage(String text) {
      this.text = text;
    }

    public String message() {
      return text;
    }

    @Override
    public String toString() {
      return text;
    }
  }
}
