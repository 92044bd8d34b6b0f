/*
 * Opens a class-relative resource as a stream, treating missing resources and URLs that end in a
 * slash as absent. The caller must close the returned stream.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File resource look-ups.
 */
public class FileUtil {

  // The file resource beside the given class, or null where there is none (a folder is none)
  public static InputStream getFileResourceAsStream(Class<?> owner, String name) throws IOException {
    URL url = owner.getResource(name);
    if (url == null || url.getPath().endsWith("/")) {
      return null;
    }
    return url.openStream();
  }
}
