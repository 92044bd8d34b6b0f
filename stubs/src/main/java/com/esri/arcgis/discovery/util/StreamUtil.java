/*
 * Stand-in for the outside library's stream helpers.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {

  public static byte[] readBytesFromStream(InputStream stream) throws IOException {
    return stream.readAllBytes();
  }

  public static String readStringFromStream(InputStream stream) throws IOException {
    return new String(readBytesFromStream(stream), StandardCharsets.UTF_8);
  }
}
