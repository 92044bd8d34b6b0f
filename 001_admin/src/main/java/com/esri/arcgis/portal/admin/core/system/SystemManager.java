/*
 * Reads and changes the site's system settings: system properties, web adaptors, server
 * directories, index and licence settings, and entitlements. Every call fetches the store through
 * SiteManager, so it throws PortalException while the machine has no site. A change made here
 * affects every machine that shares the store. The methods with and without Local in their names
 * do the same work, and edits check that the entry exists before writing.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The site's system settings: web adaptors, server directories, system properties and licensing.
 * With one config store for all machines of the site, a change made here is the site's change.
 */
public class SystemManager {

  /**
   * Default item name used when getEntitlements or putEntitlements receives no item name.
   */
  public static final String ENTITLEMENTS_ITEM = "entitlements";
  /**
   * Name of the file in the first DB directory that holds the database administrator account.
   */
  public static final String DB_ADMIN_ACCOUNT_FILE = "db-admin-account.json";

  public SystemProperties getSystemProperties() {
    return store().getSystemProperties();
  }

  public void updateSystemPropertiesLocal(SystemProperties systemProperties) {
    store().putSystemProperties(systemProperties);
  }

  public WebAdaptor[] getAllWebAdaptors() {
    return store().getAllWebAdaptors();
  }

  public WebAdaptor getWebAdaptor(String id) {
    return store().getWebAdaptor(id);
  }

  /**
   * Delegates straight to the local variant. clearCache is passed along but not used.
   */
  public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
    registerWebAdaptorLocal(webAdaptor, clearCache);
  }

  public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
    store().putWebAdaptor(webAdaptor);
  }

  public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
    editWebAdaptorLocal(webAdaptor, clearCache);
  }

  public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
    // An edit requires an existing id. The adaptor is then stored the same way as a new
    // registration.
    assertWebAdaptorExists(webAdaptor.getId());
    registerWebAdaptorLocal(webAdaptor, clearCache);
  }

  public void unregisterWebAdaptor(String id) {
    unregisterWebAdaptorLocal(id);
  }

  public void unregisterWebAdaptorLocal(String id) {
    // Removing an unknown id throws instead of passing silently.
    assertWebAdaptorExists(id);
    store().removeWebAdaptor(id);
  }

  public WebAdaptorConfig getWebAdaptorConfig() {
    return store().getWebAdaptorConfig();
  }

  public void updateWebAdaptorConfig(WebAdaptorConfig config) {
    store().putWebAdaptorConfig(config);
  }

  public ServerDirectory[] getAllServerDirectories() {
    return store().getAllServerDirectories();
  }

  public ServerDirectory getServerDirectory(String name) {
    return store().getServerDirectory(name);
  }

  public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
    return store().getServerDirectoriesByType(type);
  }

  /**
   * Registering and editing a directory both create the folder first, then store the entry.
   */
  public void registerServerDirectory(ServerDirectory directory) {
    putDirectory(directory);
  }

  public void editDirectory(ServerDirectory directory) {
    editDirectoryLocal(directory);
  }

  public void editDirectoryLocal(ServerDirectory directory) {
    putDirectory(directory);
  }

  // Keeps the database administrator account in the site's DB directory
  public void updateDBAdminAccountLocal(String username, String password) throws IOException {
    // Needs at least one DB directory; with none, indexing the array throws
    // ArrayIndexOutOfBoundsException.
    ServerDirectory[] directories = getServerDirectories(ServerDirectoryType.DB);
    JSONObject account = new JSONObject();
    account.put("username", username);
    account.put("password", password);
    File file = new File(directories[0].getDirectoryPath(), DB_ADMIN_ACCOUNT_FILE);
    // The account is written as JSON in UTF-8 and replaces any earlier file.
    Files.write(file.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
  }

  public void updateIndexerInfoLocal(IndexerInfo indexerInfo) {
    store().putIndexerInfo(indexerInfo);
  }

  public void updateLicenseManagerLocal(LicenseManagerInfo licenseManagerInfo) {
    store().putLicenseManagerInfo(licenseManagerInfo);
  }

  public LicenseManagerInfo getLicenseManagerInfo() {
    return store().getLicenseManagerInfo();
  }

  // The stored entitlements of the item (the scheduled ones where no item is named)
  public EntitlementsInfo getEntitlements(String itemName) {
    List<JSONObject> entitlements = store().getAllOrgEntitlements().get(entitlementsItem(itemName));
    // A missing item gives null rather than an empty EntitlementsInfo.
    return entitlements == null ? null : new EntitlementsInfo(entitlements);
  }

  public void putEntitlements(String itemName, List entitlements) {
    store().putOrgEntitlements(entitlementsItem(itemName), entitlements);
  }

  // A site has its initial administrator; the licence, which this machine does not hold, grants no users
  public LicenseInfo getLicenseInfo() {
    // Counts 1 current user when the store can be opened and 0 otherwise.
    return new LicenseInfo(SiteManager.getInstance().isSiteInitialized() ? 1 : 0, 0);
  }

  public Map<String, String> getAllLanguages() {
    // A TreeMap keeps the language codes sorted. Locales that share a language, such as two
    // regions of one language, collapse into one entry.
    Map<String, String> languages = new TreeMap<String, String>();
    for (Locale locale : Locale.getAvailableLocales()) {
      // Locales without a language, such as the root locale, are skipped. Each code maps to
      // itself.
      if (!locale.getLanguage().isEmpty()) {
        languages.put(locale.getLanguage(), locale.getLanguage());
      }
    }
    return languages;
  }

  private void putDirectory(ServerDirectory directory) {
    File folder = new File(directory.getDirectoryPath());
    // Fails before storing when the folder neither exists nor can be created, so the store never
    // names an unreachable folder.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new PortalException("Cannot create the directory " + directory.getDirectoryPath());
    }
    store().putServerDirectory(directory);
  }

  private void assertWebAdaptorExists(String id) {
    if (store().getWebAdaptor(id) == null) {
      throw new PortalException("No web adaptor with the id " + id + ".");
    }
  }

  private static String entitlementsItem(String itemName) {
    return itemName == null ? ENTITLEMENTS_ITEM : itemName;
  }

  /**
   * Resolved on each call, so after a site is left or recreated the current store is used.
   */
  private static ConfigStore store() {
    return SiteManager.getInstance().getConfigStore();
  }
}
