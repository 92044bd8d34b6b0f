/*
 * Exercises GenericConfigStore against a temporary folder made for each test. It covers storing
 * and removing each item kind, the single-item site and security configurations, cleanup,
 * disconnect, and an exact round trip of the key store bytes.
 */
package com.esri.arcgis.portal.admin.core.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config store's put, get and remove pairs over the file-system persistence.
 */
class GenericConfigStoreTest {

  @TempDir
  Path folder;

  /**
   * Each test gets a fresh store connected to its own temporary folder, so no state carries over
   * between tests.
   */
  private GenericConfigStore connected() {
    GenericConfigStore store = new GenericConfigStore();
    store.connect(ConfigStoreConnection.forFolder(folder.toString()));
    return store;
  }

  @Test
  void itemsOfOneContainerAreKeptApartByTheirKind() {
    GenericConfigStore store = connected();
    WebAdaptor webAdaptor = new WebAdaptor("http://web.example.com/portal", "web", "127.0.0.1");
    store.putWebAdaptor(webAdaptor);
    store.putServerDirectory(new ServerDirectory("DB", folder.toString(), ServerDirectoryType.DB));
    store.putPortalMachine(new PortalMachine("host:1", "http://host:1/portaladmin", PortalMachine.PRIMARY));
    store.putOrgEntitlements("item", List.of(new JSONObject("{\"maxUsers\":5}")));

    // Each getter sees only its own kind: one web adaptor, one DB directory and no INDEX
    // directory, one machine, and the entitlements list under its key with maxUsers 5.
    assertEquals(1, store.getAllWebAdaptors().length);
    assertEquals("http://web.example.com/portal", store.getWebAdaptor(webAdaptor.getId()).getURL());
    assertEquals(1, store.getServerDirectoriesByType(ServerDirectoryType.DB).length);
    assertEquals(0, store.getServerDirectoriesByType(ServerDirectoryType.INDEX).length);
    assertEquals(1, store.getAllPortalMachines().size());
    assertEquals(5, store.getAllOrgEntitlements().get("item").get(0).getInt("maxUsers"));

    // Removal keys differ by kind: the adaptor's generated id, the directory name, the machine
    // name and the entitlements key.
    store.removeWebAdaptor(webAdaptor.getId());
    store.removeServerDirectory("DB");
    store.removePortalMachine("host:1");
    store.removeOrgEntilements("item");
    // A removed web adaptor reads back as null, while the collection getters return empty results.
    assertNull(store.getWebAdaptor(webAdaptor.getId()));
    assertEquals(0, store.getAllServerDirectories().length);
    assertEquals(0, store.getAllPortalMachines().size());
    assertEquals(0, store.getAllOrgEntitlements().size());
  }

  @Test
  void singleItemConfigurationsShareTheBlankNameAndCleanupRemovesAll() {
    GenericConfigStore store = connected();
    SiteConfig siteConfig = new SiteConfig("{\"siteKey\":\"k\"}");
    store.putSiteConfig(siteConfig);
    assertEquals("k", store.getSiteConfig().getSiteKey());

    // the security configuration is written under the same blank container and item name
    store.putSecurityConfig(new SecurityConfig(null, null));
    assertNull(store.getSiteConfig().getSiteKey());

    // After cleanup the security configuration reads back as null, and after disconnect, store
    // calls throw PortalException.
    store.cleanup();
    assertNull(store.getSecurityConfig());
    store.disconnect();
    assertThrows(PortalException.class, store::getAllWebAdaptors);
  }

  @Test
  void keyStoreBytesAreReadBackAsStored() {
    GenericConfigStore store = connected();
    // Mixes a zero byte, a high byte and a letter, so the check catches any change to the bytes on
    // their way through storage.
    byte[] keyStore = { 0, 1, (byte) 0xfe, 'k' };
    store.putKeyStore(keyStore);
    assertArrayEquals(keyStore, store.getKeyStore());
  }
}
