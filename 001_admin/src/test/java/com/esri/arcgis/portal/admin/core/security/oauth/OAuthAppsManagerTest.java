/*
 * Points portal.home and the config store connection at a temporary folder. It then checks that
 * querying, renaming and updating an OAuth app each fail with a RuntimeException whose direct
 * cause is ClassNotFoundException.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth app calls read their JDBC settings from the config store connection
 * under hidden (blank) names, so they get the store's folder as the driver and end there.
 */
class OAuthAppsManagerTest {

  @TempDir
  Path home;

  @AfterEach
  void clearHome() {
    // Removes the property so that later tests do not resolve paths under the deleted folder.
    System.clearProperty("portal.home");
  }

  @Test
  void appCallsEndAtTheDriverNamedByTheBlankSetting() {
    System.setProperty("portal.home", home.toString());
    // Put in place before the manager exists, so the manager finds this connection whenever it
    // reads one.
    ConfigStoreFactory.putConfigStoreConnection(ConfigStoreConnection.forFolder(home.toString()));
    OAuthAppsManager manager = new OAuthAppsManager();

    Exception query = assertThrows(RuntimeException.class, () -> manager.queryAppsInfo("app", null));
    // The cause is checked directly, so an extra layer of wrapping would fail the test.
    assertInstanceOf(ClassNotFoundException.class, query.getCause());
    Exception change = assertThrows(RuntimeException.class, () -> manager.changeAppId("app", "other"));
    assertInstanceOf(ClassNotFoundException.class, change.getCause());
    Exception update = assertThrows(RuntimeException.class, () -> manager.updateAppInfo("app", "https://app.example.com"));
    assertInstanceOf(ClassNotFoundException.class, update.getCause());
  }
}
