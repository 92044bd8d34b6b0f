/*
 * Parses a URL string and checks either its protocol or its port. Both checks rethrow any failure
 * from the URL constructor instead of returning false.
 */
package com.esri.arcgis.portal.admin.core.util;

import java.net.URL;

public class URLUtil {

  /**
   * This is the protocol name that isHttps compares against. It is built once, when the class
   * loads.
   */
  private static final String protocolName = decode("");

  // XOR-decodes an obfuscated string literal with a five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 34;
          break;
        case 1:
          key = 115;
          break;
        case 2:
          key = 127;
          break;
        case 3:
          key = 84;
          break;
        default:
          key = 59;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public static boolean isHttps(String url) throws Exception {
    URL u = null;
    try {
      u = new URL(url);
      // The protocol is compared ignoring case, so an upper-case scheme in the input still
      // matches.
      if (u.getProtocol().equalsIgnoreCase(protocolName)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public static boolean isPort(String url, int port) throws Exception {
    URL u = null;
    try {
      u = new URL(url);
      // getPort returns -1 when the URL names no port, so a URL that relies on its scheme's
      // default port will not match an explicit port number.
      if (u.getPort() == port) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      throw e;
    }
  }

}
