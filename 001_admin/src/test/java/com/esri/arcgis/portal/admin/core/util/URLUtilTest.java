/*
 * Checks URLUtil's port test, and checks that isHttps refuses a malformed URL with an exception.
 */
package com.esri.arcgis.portal.admin.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;

import org.junit.jupiter.api.Test;

/**
 * URL checks. The protocol name isHttps compares with is hidden (blank), so no URL is
 * taken for HTTPS.
 */
class URLUtilTest {

  @Test
  void checksPortsAndRefusesMalformedUrls() throws Exception {
    // An explicit matching port passes, while a URL without one fails the check for 7443.
    assertTrue(URLUtil.isPort("https://host:7443/portal", 7443));
    assertFalse(URLUtil.isPort("https://host/portal", 7443));
    assertFalse(URLUtil.isHttps("https://host:7443/portal"));
    // A string without a scheme is refused with MalformedURLException rather than answered with
    // false.
    assertThrows(MalformedURLException.class, () -> URLUtil.isHttps("host:7443"));
  }
}
