/*
 * Converts between streams, bytes and UTF-8 strings. Reading drains the stream to its end without
 * closing it, and malformed UTF-8 bytes become replacement characters.
 */
package com.esri.arcgis.portal.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class StreamUtil {

  public static byte[] readBytesFromStream(InputStream stream) throws IOException {
    return stream.readAllBytes();
  }

  public static String readStringFromStream(InputStream stream) throws IOException {
    return new String(readBytesFromStream(stream), StandardCharsets.UTF_8);
  }

  public static InputStream convertToStream(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }
}
