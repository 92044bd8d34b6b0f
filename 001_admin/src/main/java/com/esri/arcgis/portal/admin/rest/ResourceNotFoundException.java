/*
 * Unchecked exception for a resource that cannot be found. Each constructor passes straight to
 * RuntimeException, except the no-argument one, which supplies a default message built when the
 * class loads.
 */
package com.esri.arcgis.portal.admin.rest;

public class ResourceNotFoundException extends RuntimeException {

  private static final String defaultMessage = decode("");

  // XOR-decodes an obfuscated string literal with a five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 74;
          break;
        case 1:
          key = 73;
          break;
        case 2:
          key = 110;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ResourceNotFoundException() {
    // The class-wide default message is used in place of a null message.
    super(defaultMessage);
  }

  public ResourceNotFoundException(String message) {
    super(message);
  }

  public ResourceNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public ResourceNotFoundException(Throwable cause) {
    // Throwable sets the message to cause.toString(), or to null when cause is null.
    super(cause);
  }

  public ResourceNotFoundException(String message, Throwable cause,
      boolean enableSuppression, boolean writableStackTrace) {
    // Lets callers disable suppressed exceptions or stack-trace capture.
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
