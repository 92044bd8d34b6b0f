/*
 * Owns this machine's site: it creates a new site or joins an existing one, exports and imports
 * the site's configuration, changes high-availability roles, and hands out one instance of each
 * part manager. A site exists for this machine exactly while ConfigStoreFactory's connection file
 * exists. The connected store is cached in a field, set once create or join succeeds and dropped
 * by forgetSite. Creation, joining and membership changes are synchronized on the single instance,
 * so they do not interleave with the lazy connect in getConfigStore.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.federation.ServerFederationManager;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.GenericConfigStore;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.commons.web.rest.HttpException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The site of this machine: its creation, joining, export and import, and the managers of its
 * parts. All configuration lives in the config store that this machine's connection names.
 */
public class SiteManager {

  public static int traceCounter;
  public static int counter;
  public static int breadcrumbCounter;
  public static int connectCounter;

  /**
   * Created eagerly at class load; every manager reaches the shared store through this one
   * instance.
   */
  private static final SiteManager INSTANCE = new SiteManager();

  private final SystemManager systemManager = new SystemManager();
  private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();
  private final ServerFederationManager serverFederationManager = new ServerFederationManager();
  private final LogManager logManager = new LogManager();
  private final PortalMachineManager portalMachineManager = new PortalMachineManager();
  private final SSLManager sslManager = new SSLManager();
  /**
   * The connected store, or null until first use or after forgetSite; only synchronized methods
   * set it.
   */
  private ConfigStore store;

  public static SiteManager getInstance() {
    return INSTANCE;
  }

  // The connected store of this machine's site
  public synchronized ConfigStore getConfigStore() {
    // Connects lazily on first use, so a store is opened only once a connection file exists.
    if (store == null) {
      ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
      if (connection == null) {
        // No connection file means this machine has no site yet; callers such as isSiteInitialized
        // turn this into false.
        throw new PortalException(AdminLogCode.SITE_NOT_INITIALIZED.message());
      }
      store = connect(connection);
    }
    return store;
  }

  public boolean isSiteConfigured() {
    return ConfigStoreFactory.getConfigStoreConnection() != null;
  }

  /**
   * Unlike isSiteConfigured, this also opens the store, so it reports false when the connection
   * file is missing. It can still throw if connecting fails with something other than a
   * PortalException.
   */
  public boolean isSiteInitialized() {
    try {
      return getConfigStore() != null;
    } catch (PortalException e) {
      return false;
    }
  }

  public void assertSiteConfigured() {
    if (!isSiteConfigured()) {
      // Throws the REST layer's HttpException rather than PortalException, for callers that answer
      // an HTTP request directly.
      throw new HttpException(AdminLogCode.SITE_NOT_INITIALIZED.message());
    }
  }

  // The site's content is reachable while the config store's folder is
  public boolean validateContentDirectory() {
    ConfigStoreConnection connection = ConfigStoreFactory.getConfigStoreConnection();
    return connection != null && new File(connection.getString("")).isDirectory();
  }

  public String getSiteKey() {
    SiteConfig siteConfig = getConfigStore().getSiteConfig();
    // A store without site configuration gives null rather than failing.
    return siteConfig == null ? null : siteConfig.getSiteKey();
  }

  /**
   * Builds a site in the requested content directory: the store folder, one folder per directory
   * type, a self-signed certificate, this machine as primary, and a site configuration with a
   * fresh random site key.
   */
  public synchronized void createNewSite(CreateNewSiteRequest request) throws Exception {
    // Refuses when a connection file already exists, so a configured machine is never overwritten.
    if (isSiteConfigured()) {
      throw new SiteCreationException(AdminLogCode.SITE_CONFIGURED.message());
    }
    File contentDir = new File(request.getContentDir()).getAbsoluteFile();
    File storeDir = new File(contentDir, "config-store");
    // An existing folder is reused, and mkdirs failing on a new folder aborts before anything is
    // written.
    if (!storeDir.isDirectory() && !storeDir.mkdirs()) {
      throw new SiteCreationException("Cannot create the content directory " + contentDir);
    }
    ConfigStoreConnection connection = ConfigStoreConnection.forFolder(storeDir.getPath());
    ConfigStore newStore = connect(connection);
    for (ServerDirectoryType type : ServerDirectoryType.values()) {
      // For example, type DB gives the folder db under the content directory; a failing mkdirs
      // here is not checked.
      File dir = new File(contentDir, type.name().toLowerCase());
      dir.mkdirs();
      newStore.putServerDirectory(new ServerDirectory(type.name(), dir.getPath(), type));
    }
    sslManager.createSelfSignedCertificate();
    // The first machine of a site is always the primary and is registered under the admin URL from
    // the request.
    newStore.putPortalMachine(new PortalMachine(portalMachineManager.getMachineName(), request.getAdminURL(),
        PortalMachine.PRIMARY));
    SiteConfig siteConfig = new SiteConfig("{}");
    siteConfig.put("siteKey", UUID.randomUUID().toString());
    siteConfig.put("initialAdministrator", request.getInitialAdminUser().toJSON());
    newStore.putSiteConfig(siteConfig);
    // The connection file is written only after the store is filled, so a failure partway leaves
    // the machine unconfigured and creation can be retried.
    ConfigStoreFactory.putConfigStoreConnection(connection);
    store = newStore;
  }

  // Joins the site of the machine at the admin URL: that machine exports its site into this
  // machine's content directory, and this machine connects to the store the export names.
  public synchronized void joinSite(JoinSiteRequest request) throws Exception {
    if (isSiteConfigured()) {
      throw new SiteCreationException(AdminLogCode.SITE_CONFIGURED.message());
    }
    File contentDir = new File(request.getContentDir()).getAbsoluteFile();
    // The folder is created before the remote export writes its file into it.
    contentDir.mkdirs();
    JSONObject answer = postForm(request.getMachineAdminUrl() + "/exportSite?f=json",
        "location=" + URLEncoder.encode(contentDir.getPath(), StandardCharsets.UTF_8));
    // Anything other than status success, including a missing status, aborts before this machine
    // writes any connection.
    if (!"success".equals(answer.optString("status"))) {
      throw new SiteCreationException("The machine " + request.getMachineAdminUrl() + " did not export its site: " + answer);
    }
    JSONObject export = new JSONObject(Files.readString(new File(answer.getString("")).toPath()));
    ConfigStoreConnection connection = new ConfigStoreConnection(export.getJSONObject("connection").toString());
    ConfigStore newStore = connect(connection);
    // A joining machine enters as standby, with its admin URL built from its own machine name over
    // plain HTTP.
    newStore.putPortalMachine(new PortalMachine(portalMachineManager.getMachineName(),
        "http://" + portalMachineManager.getMachineName() + "/portaladmin", PortalMachine.STANDBY));
    // As in createNewSite, the connection is persisted only after the machine entry is stored.
    ConfigStoreFactory.putConfigStoreConnection(connection);
    store = newStore;
  }

  public synchronized void deleteSite() {
    // Clears the store's content first, while the store is still connected; forgetSite then
    // disconnects it and removes the connection file.
    getConfigStore().cleanup();
    forgetSite();
  }

  // Writes the site's configuration to a file in the location and answers the file's name
  public String exportSite(String location) throws IOException {
    // In a site with more than one machine, only a non-standby machine may export.
    if (isPortalHASite() && isStandbyMachine()) {
      throw new PortalException(AdminLogCode.EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA.message());
    }
    ConfigStore configStore = getConfigStore();
    JSONObject export = new JSONObject();
    // The connection is exported as well, so a machine that reads the file can connect to the same
    // store.
    export.put("connection", ConfigStoreFactory.getConfigStoreConnection());
    export.put("siteConfig", configStore.getSiteConfig());
    JSONArray webAdaptors = new JSONArray();
    for (WebAdaptor webAdaptor : configStore.getAllWebAdaptors()) {
      webAdaptors.put(webAdaptor.toJSON());
    }
    export.put("webAdaptors", webAdaptors);
    JSONArray directories = new JSONArray();
    for (ServerDirectory directory : configStore.getAllServerDirectories()) {
      directories.put(directory.toJSON());
    }
    export.put("serverDirectories", directories);
    JSONArray machines = new JSONArray();
    for (PortalMachine machine : configStore.getAllPortalMachines()) {
      machines.put(machine.toJSON());
    }
    export.put("machines", machines);
    // A null location writes to the JVM's temporary directory.
    File folder = new File(location == null ? System.getProperty("java.io.tmpdir") : location);
    folder.mkdirs();
    // The current time in milliseconds gives names like site-export-12345.json, so repeated
    // exports do not overwrite each other. Only the name is returned, not the folder.
    String fileName = "site-export-" + System.currentTimeMillis() + ".json";
    // Written as JSON indented by two spaces, in UTF-8.
    Files.write(new File(folder, fileName).toPath(), export.toString(2).getBytes(StandardCharsets.UTF_8));
    return fileName;
  }

  // Restores the site's configuration from an exported file
  public synchronized void importSite(String location) throws IOException {
    // Refused whenever the site has more than one machine, since the import replaces all machine
    // entries.
    if (isPortalHASite()) {
      throw new PortalException(AdminLogCode.IMPORT_NOT_ALLOWED_IN_HA.message());
    }
    JSONObject export = new JSONObject(Files.readString(new File(location).toPath()));
    ConfigStore configStore = getConfigStore();
    // Everything stored is cleared before the file's entries are written back. A malformed entry
    // partway through therefore leaves a partly restored store.
    configStore.cleanup();
    // The file's arrays are read again on each pass; a missing array throws before anything of
    // that kind is written.
    for (int i = 0; i < export.getJSONArray("webAdaptors").length(); i++) {
      configStore.putWebAdaptor(WebAdaptor.fromJSONString(export.getJSONArray("webAdaptors").get(i).toString()));
    }
    for (int i = 0; i < export.getJSONArray("serverDirectories").length(); i++) {
      configStore.putServerDirectory(
          ServerDirectory.fromJSONString(export.getJSONArray("serverDirectories").get(i).toString()));
    }
    for (int i = 0; i < export.getJSONArray("machines").length(); i++) {
      configStore.putPortalMachine(PortalMachine.fromJSONString(export.getJSONArray("machines").get(i).toString()));
    }
    // The site configuration, holding the site key, is restored last.
    configStore.putSiteConfig(SiteConfig.fromJSONString(export.getJSONObject("siteConfig").toString()));
  }

  public boolean isPortalHASite() {
    // For example, a primary plus one standby gives 2, so the site counts as HA; a lone machine
    // does not.
    return getConfigStore().getAllPortalMachines().size() > 1;
  }

  public boolean isStandbyMachine() {
    PortalMachine machine = portalMachineManager.getLocalMachine();
    // A machine without an entry in the store is never a standby.
    return machine != null && PortalMachine.STANDBY.equals(machine.getRole());
  }

  public void resumeHAPluginLocal() {
    portalMachineManager.setLocalReplicationState(PortalMachine.RUNNING);
  }

  public void pauseHAPluginLocal() {
    portalMachineManager.setLocalReplicationState(PortalMachine.PAUSED);
  }

  // Takes this machine out of the site: its machine entry and its connection are removed
  public synchronized void resetMachine(ConfigStoreConnection connection, String dbDirectory) {
    // The machine entry is removed while the store is still connected; forgetSite afterwards
    // disconnects. Both parameters are unused.
    getConfigStore().removePortalMachine(portalMachineManager.getMachineName());
    forgetSite();
  }

  // Leaves this machine the only machine of the site, as its primary
  public synchronized void restoreToStandAlonePortal() {
    ConfigStore configStore = getConfigStore();
    String localName = portalMachineManager.getMachineName();
    // Every other machine entry is removed, and this machine's entry is rewritten as primary
    // whatever its earlier role.
    for (PortalMachine machine : configStore.getAllPortalMachines()) {
      if (!machine.getMachineName().equals(localName)) {
        configStore.removePortalMachine(machine.getMachineName());
      } else {
        machine.setRole(PortalMachine.PRIMARY);
        configStore.putPortalMachine(machine);
      }
    }
  }

  // Undoes a join: a standby leaves the site, a primary drops its standby machines
  public synchronized void rollbackHA() {
    // On a standby, the whole machine leaves the site and nothing else is changed.
    if (isStandbyMachine()) {
      resetMachine(ConfigStoreFactory.getConfigStoreConnection(), null);
      return;
    }
    ConfigStore configStore = getConfigStore();
    // On a primary, every standby entry is removed, while this machine and any other non-standby
    // entry stay.
    for (PortalMachine machine : configStore.getAllPortalMachines()) {
      if (PortalMachine.STANDBY.equals(machine.getRole())) {
        configStore.removePortalMachine(machine.getMachineName());
      }
    }
  }

  public SystemManager getSystemManager() {
    return systemManager;
  }

  public SiteSecurityManager getSiteSecurityManager() {
    return siteSecurityManager;
  }

  public ServerFederationManager getServerFederationManager() {
    return serverFederationManager;
  }

  public LogManager getLogManager() {
    return logManager;
  }

  public PortalMachineManager getPortalMachineManager() {
    return portalMachineManager;
  }

  public SSLManager getSSLManager() {
    return sslManager;
  }

  /**
   * Disconnects and drops the cached store, then deletes the connection file. Afterwards
   * getConfigStore throws SITE_NOT_INITIALIZED until a new create or join.
   */
  private void forgetSite() {
    if (store != null) {
      store.disconnect();
    }
    store = null;
    ConfigStoreFactory.removeConfigStoreConnection();
  }

  /**
   * Every store in this class is a GenericConfigStore connected at once; both creation paths and
   * the lazy getConfigStore go through here.
   */
  private static ConfigStore connect(ConfigStoreConnection connection) {
    GenericConfigStore configStore = new GenericConfigStore();
    configStore.connect(connection);
    return configStore;
  }

  /**
   * Posts a URL-encoded form and parses the reply body as JSON, whatever the status code.
   */
  private static JSONObject postForm(String url, String form) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // For status 400 and above the error stream is read, so a JSON error body still reaches the
    // caller's status check.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    try (InputStream body = in) {
      return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
