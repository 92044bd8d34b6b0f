/*
 * Persists this machine's single config store connection as JSON in a file in the config folder.
 * Whether that file exists decides whether the machine belongs to a site: SiteManager writes it
 * after creating or joining, reads it on every check and connect, and deletes it on leaving.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps this machine's config store connection in the config folder.
 */
public class ConfigStoreFactory {

  public static final String CONNECTION_FILE = "config-store-connection.json";

  // The connection of this machine's site, or null where this machine has no site
  public static ConfigStoreConnection getConfigStoreConnection() {
    File file = connectionFile();
    try {
      // A missing file gives null instead of an error. A read failure is wrapped in the unchecked
      // PortalException.
      return file.isFile() ? new ConfigStoreConnection(Files.readString(file.toPath())) : null;
    } catch (IOException e) {
      throw new PortalException(e);
    }
  }

  public static void putConfigStoreConnection(ConfigStoreConnection connection) {
    File file = connectionFile();
    try {
      // Creates the config folder if needed; an existing file is overwritten.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), connection.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new PortalException(e);
    }
  }

  public static void removeConfigStoreConnection() {
    // The delete result is not checked, so removing an absent file does nothing.
    connectionFile().delete();
  }

  private static File connectionFile() {
    return new File(PathFinder.getConfigDir(), CONNECTION_FILE);
  }
}
