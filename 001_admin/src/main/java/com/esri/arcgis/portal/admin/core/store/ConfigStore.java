/*
 * Contract for the site's configuration store, which keeps each kind of site setting under put and
 * get pairs. SiteManager connects one implementation per site and caches it, and SystemManager and
 * PortalMachineManager read and write through that shared instance.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The site's configuration store.
 */
public interface ConfigStore {

  /**
   * SiteManager calls this once, right after constructing the store and before any other call.
   */
  void connect(ConfigStoreConnection connection);

  /**
   * Called by SiteManager.forgetSite when the machine leaves or deletes its site.
   */
  void disconnect();

  /**
   * Used by deleteSite and by importSite; importSite writes all entries back right after clearing.
   */
  void cleanup();

  String putWebAdaptorConfig(WebAdaptorConfig config);

  WebAdaptorConfig getWebAdaptorConfig();

  void removeWebAdaptorConfig();

  String putWebAdaptor(WebAdaptor webAdaptor);

  WebAdaptor getWebAdaptor(String id);

  WebAdaptor[] getAllWebAdaptors();

  void removeWebAdaptor(String id);

  String putServerDirectory(ServerDirectory serverDirectory);

  ServerDirectory getServerDirectory(String directoryName);

  ServerDirectory[] getAllServerDirectories();

  /**
   * updateDBAdminAccountLocal takes the first element of this result for type DB.
   */
  ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType directoryType);

  void removeServerDirectory(String directoryName);

  String putTokenConfig(TokenConfig config);

  TokenConfig getTokenConfig();

  String putSecurityConfig(SecurityConfig config);

  SecurityConfig getSecurityConfig();

  String putLanguagesConfig(List<String> languages);

  List<String> getLanguagesConfig();

  String putIndexerInfo(IndexerInfo indexerInfo);

  IndexerInfo getIndexerInfo();

  String putSystemProperties(SystemProperties systemProperties);

  SystemProperties getSystemProperties();

  String putLogConfig(LogConfig loggingConfig);

  LogConfig getLogConfig();

  SSLConfig getSSLConfig();

  String putSSLConfig(SSLConfig config);

  byte[] getKeyStore();

  String putKeyStore(byte[] keyStoreBytes);

  String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo);

  LicenseManagerInfo getLicenseManagerInfo();

  /**
   * SystemManager stores the default entitlements under the item name entitlements.
   */
  String putOrgEntitlements(String itemName, List<JSONObject> entitlements);

  void removeOrgEntilements(String itemName);

  /**
   * Keyed by item name; SystemManager.getEntitlements looks up one key and treats a missing key as
   * no entitlements.
   */
  Map<String, List<JSONObject>> getAllOrgEntitlements();

  String putPortalMachine(PortalMachine machine);

  /**
   * Keyed by names of the form host:port. Callers such as checkMachineHealth and isStandbyMachine
   * treat a null result as no entry.
   */
  PortalMachine getPortalMachine(String machineName);

  void removePortalMachine(String machineName);

  /**
   * SiteManager treats a size above 1 as a high-availability site.
   */
  ArrayList<PortalMachine> getAllPortalMachines();

  String putSiteConfig(SiteConfig siteConfig);

  /**
   * getSiteKey treats a null result as a site without a key.
   */
  SiteConfig getSiteConfig();
}
