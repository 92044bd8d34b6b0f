/*
 * Defines the gateway's log message patterns in MessageFormat syntax. params fills in a pattern
 * and returns a LogMessage, while the constant keeps its raw pattern. Both print as the constant's
 * name, a colon and the text.
 */
package com.esri.gw.logging;

import java.text.MessageFormat;

/**
 * The gateway's log messages. A code prints its message; params(..) fills in its {n} places.
 */
public enum GWLogCode {
    UNABLE_TO_CLEAR_CACHE("Unable to clear the cache: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME("Failed to configure the URLs from the local host name: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY("Failed to configure the URLs from the web context URL property: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR("Failed to configure the URLs from the registered web adaptor: {0}"),
    ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED("The entitlements scheduler cannot be configured: {0}"),
    FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE("Cannot register the account of {0} ({1}): the licensed user count is reached."),
    FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE("Cannot sign in {0}: the licensed user count is exceeded."),
    PORTAL_HAS_VALID_LICENSE("The licence is valid."),
    PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED("There is no licence or it has expired."),
    ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED("The entitlements effective {0} were applied."),
    FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS("Failed to apply the scheduled entitlements: {0}");

    private final String message;

    GWLogCode(String message) {
        this.message = message;
    }

    public LogMessage params(Object... params) {
        // Arguments fill {0}, {1} in order, so
        // FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params("u1", "o1") reads "Cannot register
        // the account of u1 (o1): ...". A missing argument leaves its {n} in place, and numbers
        // use the default locale's grouping, for example 1234 as 1,234.
        return new LogMessage(this, MessageFormat.format(message, params));
    }

    @Override
    public String toString() {
        // Unfilled, so the {n} placeholders show as written.
        return name() + ": " + message;
    }

    /** A code with its message filled in. */
    public static class LogMessage {

        private final GWLogCode code;
        private final String message;

        LogMessage(GWLogCode code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return code.name() + ": " + message;
        }
    }
}
