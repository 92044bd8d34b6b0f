/*
 * Stores and loads portal administration settings as named items inside named containers of a
 * ConfigPersistence backend. connect must succeed first: it tries the connection strings it
 * derives until ConfigPersistenceFactory accepts one, then records the connection. Most other
 * methods confirm that with ensureConnected and then issue Put, Get, Remove or GetAll requests.
 * Objects are written as JSON or plain text, with the key store as Base64, through newConfigItem,
 * and read back as text through readItemContent; each put returns the ETag the backend reports.
 * Container and item names come from the static strings table, and the shared static
 * ConfigStoreConnection.stopAfterFirst flag cuts several loops short and is flipped by
 * putOrgEntitlements.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceFactory;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements ConfigStore on top of a ConfigPersistence. Single settings are addressed by a
 * container name and an item name, both taken from the strings table. Collection-like settings use
 * the object's own id, directory name, machine name or caller-given item name as the item name.
 */
public class GenericConfigStore
  implements ConfigStore
{
  public static final String WEB_ADAPTORS_CONTAINER = "";
  public static final String WEB_ADAPTORS_CONFIG_CONTAINER = "";
  public static final String SRV_DIRS_CONTAINER = "";
  public static final String TOKEN_CONFIG_CONTAINER = "";
  public static final String SECURITY_CONFIG_CONTAINER = "";
  public static final String LANGUAGES_CONFIG_CONTAINER = "";
  public static final String INDEXER_CONTAINER = "";
  public static final String SYSTEM_CONTAINER = "";
  public static final String LOG_CONFIG_CONTAINER = "";
  public static final String LICENSE_MANAGER_CONTAINER = "";
  public static final String ENTITLEMENTS_CONTAINER = "";
  public static final String SSL_CONFIG_CONTAINER = "";
  public static final String PORTAL_MACHINES_CONTAINER = "";
  public static final String SITE_CONFIG_CONTAINER = "";
  public static final String WEB_ADAPTOR_CONFIG_ITEM_NAME = "";
  public static final String TOKEN_CONFIG_ITEM_NAME = "";
  public static final String SECURITY_CONFIG_ITEM_NAME = "";
  public static final String LANGUAGES_CONFIG_ITEM_NAME = "";
  public static final String INDEXER_INFO_ITEM_NAME = "";
  public static final String SYSTEM_PROPERTIES_NAME = "";
  public static final String LOG_CONFIG_ITEM_NAME = "";
  public static final String LICENSE_MANAGER_ITEM_NAME = "";
  public static final String SSL_CONFIG_ITEM_NAME = "";
  public static final String KEYSTORE_ITEM_NAME = "";
  public static final String SITE_CONFIG_ITEM_NAME = "";

  /**
   * Container names that cleanup removes as whole containers; connect appends three entries each
   * time it succeeds.
   */
  private List<String> containers = new ArrayList<>();
  /**
   * Built once in the static initializer, right after the strings table.
   */
  private static final Cryptographer cryptographer;
  /**
   * Null until connect gets a persistence from the factory, and set back to null by disconnect;
   * ensureConnected and every request method depend on it.
   */
  private ConfigPersistence persistence = null;
  /**
   * Set only after persistence has been created, so ensureConnected sees both fields non-null only
   * after a fully successful connect.
   */
  private ConfigStoreConnection storeConnection = null;

  private Log log = LogFactory.getLog(GenericConfigStore.class);
  /**
   * Filled by the static initializer with 82 entries; every option key, log prefix, container name
   * and fixed item name used by this class is read from it by index.
   */
  private static final String[] strings;

  /**
   * Turns the caller's connection settings into a ConfigPersistenceConnection and tries candidate
   * connection strings in order until the factory returns a persistence. Any exception, including
   * the PortalException raised when every attempt fails and an InterruptedException from the retry
   * sleep, leaves wrapped in a new PortalException.
   */
  @Override
  public void connect(ConfigStoreConnection connection)
  {
    try {
      // The persistence connection is built from one option value; user name, password and driver
      // are copied onto it further down only when the caller supplied them.
      ConfigPersistenceConnection persistenceConnection = new ConfigPersistenceConnection(connection.getString(strings[69]));

      List<String> connectionStrings = new ArrayList<>();
      String connectionString = connection.getString(strings[72]);
      try {
        this.log.debug(strings[73] + connectionString);

        // The prefix check lowercases the connection string, so matching ignores case. A matching
        // string is split into one candidate per server by Util.splitJDBCUrlsIntoServers; any
        // other string is used as the only candidate.
        if (connectionString.toLowerCase().startsWith(strings[76])) {
          connectionStrings.addAll(Util.splitJDBCUrlsIntoServers(connectionString));
          // With stopAfterFirst set, SiteManager.connectCounter is raised and the unsplit string
          // is appended as a last candidate after the split ones.
          if (ConfigStoreConnection.stopAfterFirst) {
            SiteManager.connectCounter++;
            connectionStrings.add(connectionString);
          }
        } else {
          connectionStrings.add(connectionString);
        }
        this.log.debug(connectionStrings.toString());
      }
      catch (Exception exception) {
        throw exception;
      }

      if (connection.has(strings[63])) {
        persistenceConnection.setUserName(connection.getString(strings[71]));
      }

      if (connection.has(strings[65])) {
        persistenceConnection.setPassword(connection.getString(strings[70]));
      }

      if (connection.has(strings[66])) {
        persistenceConnection.setDatabaseDriver(connection.getString(strings[62]));
      }

      Exception lastException = null;
      // Limits retries of a single candidate. Starting at 5, the first attempt fails, the count
      // goes to 4, then 3, 2, 1, 0, and finally -1 after the sixth failure. That is six attempts
      // with a 5-second pause after each, before the check below ends the loop.
      int threshHold = 5;
      for (int i = 0; i < connectionStrings.size(); i++)
      {
        // The retry limit is ignored while stopAfterFirst is set, but in that mode the catch block
        // leaves the loop after the first failure anyway.
        if ((threshHold < 0) && (!ConfigStoreConnection.stopAfterFirst)) {
          break;
        }
        String strConnection = connectionStrings.get(i);
        try {
          this.log.debug(strings[77] + strConnection + strings[64]);
          persistenceConnection.setConnectionString(strConnection);
          this.persistence = ConfigPersistenceFactory.getConfigPersistence(persistenceConnection);
          // The first candidate the factory accepts wins, and later candidates are never tried.
          break;
        }
        catch (Exception exception)
        {
          this.log.debug(strings[74], exception);
          lastException = exception;
          this.persistence = null;

          // A single connection string is retried after a pause until the threshold runs out
          if (connectionStrings.size() == 1)
          {
            // Setting i to -1 makes the loop increment bring it back to 0, so the same single
            // candidate is tried again.
            i = -1;
            threshHold--;
            Thread.sleep(5000L);
          }
          if (ConfigStoreConnection.stopAfterFirst) {
            break;
          }
        }
      }
      // Reached with a null persistence only when every attempt failed; the error message carries
      // one connection option and the last failure's message.
      if (this.persistence == null) {
        throw new PortalException(AdminLogCode.FAILED_TO_INITIALIZE_PERSISTENCE.params(new Object[] { connection.get(strings[67]), lastException.getLocalizedMessage() }).message());
      }

      // Recording the connection and the cleanup containers happens only after success, so a
      // failed connect leaves this store unconnected.
      this.storeConnection = connection;
      this.containers.add(strings[68]);
      this.containers.add(strings[61]);
      this.containers.add(strings[75]);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * Releases the backend connection if one exists and clears both fields, after which every method
   * that calls ensureConnected throws until connect is called again.
   */
  @Override
  public void disconnect() {
    try {
      if (this.persistence != null) {
        this.persistence.disconnect();
        this.persistence = null;
      }

      this.storeConnection = null;
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void cleanup() {
    try {
      ensureConnected();

      // Removes each listed container with a CONTAINER-type request, which addresses the container
      // itself rather than a single item.
      for (String container : this.containers) {

        RemoveRequest rr = new RemoveRequest();
        rr.setType(RequestType.CONTAINER);
        rr.setContainerName(container);
        this.persistence.remove(rr);

        // While stopAfterFirst is set, only the first container in the list is removed.
        if (ConfigStoreConnection.stopAfterFirst)
          return;
      }
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * Serialises the config to JSON and stores it under fixed container and item names. The returned
   * ETag is the one in the backend's put response, not the timestamp newConfigItem put on the
   * item.
   */
  @Override
  public String putWebAdaptorConfig(WebAdaptorConfig config)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[57], strings[56], config.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public WebAdaptorConfig getWebAdaptorConfig()
  {
    ensureConnected();
    try {
      // A missing item or an item without content yields null instead of an exception; parse
      // errors are wrapped in PortalException.
      String content = readItemContent(strings[80], strings[79]);
      if (content == null) {
        return null;
      }
      return WebAdaptorConfig.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void removeWebAdaptorConfig()
  {
    ensureConnected();
    try {
      RemoveRequest rr = new RemoveRequest();
      // An ITEM-type request removes only this one item, leaving the rest of its container in
      // place.
      rr.setConfigItemName(strings[38]).setContainerName(strings[39]);
      rr.setType(RequestType.ITEM);
      this.persistence.remove(rr);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putWebAdaptor(WebAdaptor webAdaptor)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // The adaptor's id is the item name, the same key that getWebAdaptor and removeWebAdaptor
      // take.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[25], webAdaptor.getId(), webAdaptor.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public WebAdaptor getWebAdaptor(String id)
  {
    ensureConnected();
    try {
      String content = readItemContent(strings[49], id);
      if (content == null) {
        return null;
      }
      return WebAdaptor.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public WebAdaptor[] getAllWebAdaptors()
  {
    ensureConnected();

    List<WebAdaptor> webAdaptors = new ArrayList<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      // The filter rejects exactly one item name, so that item is never parsed as a web adaptor.
      gar.setContainerName(strings[7]).setFilter(new ConfigFilter() {
        private final String excludedItemName;

        // Decodes the name of the item that the filter skips
        {
          // Each character is XORed with one of five keys chosen by position modulo 5; position 7,
          // for example, uses 7 % 5 = 2 and so key 85.
          char[] chars = "".toCharArray();
          for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
              case 0:
                key = 46; break;
              case 1:
                key = 103; break;
              case 2:
                key = 85; break;
              case 3:
                key = 120; break;
              default:
                key = 24; break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
          }
          // Interned once when the anonymous filter is built, so the decoding runs once per
          // getAllWebAdaptors call, not once per item.
          excludedItemName = new String(chars).intern();
        }

        public boolean accept(String itemName, InputStream contentStream) {
          // The name match ignores case, so any capitalisation of the excluded name is filtered
          // out.
          if (itemName.equalsIgnoreCase(excludedItemName)) {
            return false;
          }
          return true;
        }
      });

      for (AbstractItem absItem : this.persistence.getAll(gar).getItemsList()) {
        ConfigItem item = (ConfigItem)absItem;

        InputStream contentStream = item.getContent();
        try {
          // Items with no content stream are skipped, but only while stopAfterFirst is unset.
          if ((contentStream == null) && (!ConfigStoreConnection.stopAfterFirst)) continue;
          String content = StreamUtil.readStringFromStream(contentStream);
          contentStream.close();
          try {
            // An item whose content does not parse as a web adaptor is silently dropped and the
            // loop moves on.
            WebAdaptor wa = WebAdaptor.fromJSONString(content);
            webAdaptors.add(wa);
          }
          catch (Exception ignored)
          {
          }

          // While stopAfterFirst is set, at most the first item is read.
          if (ConfigStoreConnection.stopAfterFirst) break;
        }
        catch (Exception e)
        {
          throw e;
        }
      }

      // Returns an empty array, not null, when the container holds no usable adaptors.
      return webAdaptors.toArray(new WebAdaptor[0]);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void removeWebAdaptor(String id)
  {
    ensureConnected();
    try {
      RemoveRequest rr = new RemoveRequest();
      rr.setConfigItemName(id).setContainerName(strings[4]);
      rr.setType(RequestType.ITEM);
      this.persistence.remove(rr);
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putServerDirectory(ServerDirectory serverDirectory)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // The directory name is the item name, matching the key that getServerDirectory and
      // removeServerDirectory take.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[46], serverDirectory.getName(), serverDirectory.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public ServerDirectory getServerDirectory(String directoryName)
  {
    ensureConnected();
    try {
      String content = readItemContent(strings[60], directoryName);
      if (content == null) {
        return null;
      }
      return ServerDirectory.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public ServerDirectory[] getAllServerDirectories()
  {
    ensureConnected();

    List<ServerDirectory> serverDirectories = new ArrayList<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      gar.setContainerName(strings[81]);

      // Follows the same read loop as getAllWebAdaptors, with no name filter: null-content items
      // are skipped and unparseable ones are dropped.
      for (AbstractItem absItem : this.persistence.getAll(gar).getItemsList()) {
        ConfigItem item = (ConfigItem)absItem;

        InputStream contentStream = item.getContent();
        try {
          if ((contentStream == null) && (!ConfigStoreConnection.stopAfterFirst)) continue;
          String content = StreamUtil.readStringFromStream(contentStream);
          contentStream.close();
          try {
            ServerDirectory serverDirectory = ServerDirectory.fromJSONString(content);
            serverDirectories.add(serverDirectory);
          }
          catch (Exception ignored)
          {
          }

          if (ConfigStoreConnection.stopAfterFirst) break;
        }
        catch (Exception e)
        {
          throw e;
        }
      }

      return serverDirectories.toArray(new ServerDirectory[0]);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType directoryType)
  {
    ensureConnected();

    List<ServerDirectory> serverDirectories = new ArrayList<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      gar.setContainerName(strings[78]);

      for (AbstractItem absItem : this.persistence.getAll(gar).getItemsList()) {
        ConfigItem item = (ConfigItem)absItem;

        InputStream contentStream = item.getContent();
        try {
          if ((contentStream == null) && (!ConfigStoreConnection.stopAfterFirst)) continue;
          String content = StreamUtil.readStringFromStream(contentStream);
          contentStream.close();
          try {
            ServerDirectory serverDirectory = ServerDirectory.fromJSONString(content);
            try {
              // The type is compared by reference with ==, so only directories whose stored type
              // is the same constant as directoryType are kept. An exception thrown here is
              // rethrown into the surrounding catch, which drops that entry silently.
              if (serverDirectory.getDirectoryType() == directoryType)
                serverDirectories.add(serverDirectory);
            }
            catch (Exception e) {
              throw e;
            }

          }
          catch (Exception ignored)
          {
          }

          if (ConfigStoreConnection.stopAfterFirst) break;
        }
        catch (Exception e)
        {
          throw e;
        }
      }

      return serverDirectories.toArray(new ServerDirectory[0]);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void removeServerDirectory(String directoryName)
  {
    ensureConnected();
    try {
      RemoveRequest rr = new RemoveRequest();
      rr.setConfigItemName(directoryName).setContainerName(strings[31]);
      rr.setType(RequestType.ITEM);
      this.persistence.remove(rr);
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putTokenConfig(TokenConfig config) {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // TokenConfig is passed straight to newConfigItemFromJson, whose parameter is a JSONObject,
      // so a TokenConfig is itself a JSONObject and is stored as its own toString text.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[53], strings[54], config));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public TokenConfig getTokenConfig()
  {
    // No ensureConnected check runs first. Without a connection, the failure comes from
    // readItemContent and is wrapped in PortalException like any other error.
    try {
      String content = readItemContent(strings[45], strings[44]);
      if (content == null) {
        return null;
      }
      return new TokenConfig(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putSecurityConfig(SecurityConfig config)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Converting toJSON() to a string here gives the same stored text that newConfigItemFromJson
      // would produce.
      pr.setType(RequestType.ITEM).setItem(newConfigItem(strings[21], strings[20], config.toJSON().toString()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public SecurityConfig getSecurityConfig()
  {
    try {
      String content = readItemContent(strings[11], strings[10]);
      if (content == null) {
        return null;
      }
      return SecurityConfig.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putLanguagesConfig(List<String> languages)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      JSONObject langConfig = new JSONObject();
      JSONArray langJsonArray = new JSONArray();
      // Builds one JSON object holding the language list as an array under a single key. While
      // stopAfterFirst is set, only the first language is written.
      for (String lang : languages) {
        langJsonArray.put(lang);
        if (ConfigStoreConnection.stopAfterFirst) break;
      }
      langConfig.put(strings[28], langJsonArray);
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[29], strings[30], langConfig));

      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public List<String> getLanguagesConfig()
  {
    List<String> languages = new ArrayList<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      gar.setContainerName(strings[40]);

      // Reads whichever item the backend lists first in the languages container; an empty
      // container makes get(0) throw the IndexOutOfBoundsException handled below.
      ConfigItem item = (ConfigItem)this.persistence.getAll(gar).getItemsList().get(0);

      InputStream contentStream = item.getContent();
      String content = StreamUtil.readStringFromStream(contentStream);
      contentStream.close();
      JSONObject config = new JSONObject(content);
      // The array key is read by a different table index than the one putLanguagesConfig writes
      // with.
      JSONArray langArray = config.getJSONArray(strings[41]);
      for (int i = 0; i < langArray.length(); i++) {
        languages.add(langArray.getString(i));
        if (ConfigStoreConnection.stopAfterFirst) {
          break;
        }
      }

      return languages;
    }
    catch (IndexOutOfBoundsException io) {
      List<String> langs = new ArrayList<>(SiteManager.getInstance().getSystemManager().getAllLanguages().values());
      putLanguagesConfig(langs);
      return langs;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putIndexerInfo(IndexerInfo indexerInfo)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // The content is the object's toString text, and getIndexerInfo rebuilds it by passing that
      // text to the IndexerInfo constructor.
      pr.setType(RequestType.ITEM).setItem(newConfigItem(strings[13], strings[12], indexerInfo.toString()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public IndexerInfo getIndexerInfo()
  {
    try {
      String content = readItemContent(strings[19], strings[18]);
      if (content == null) {
        return null;
      }
      return new IndexerInfo(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putSystemProperties(SystemProperties systemProperties)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Stored as toString text and rebuilt in getSystemProperties through the SystemProperties
      // constructor taking that text.
      pr.setType(RequestType.ITEM).setItem(newConfigItem(strings[43], strings[42], systemProperties.toString()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public SystemProperties getSystemProperties()
  {
    try {
      String content = readItemContent(strings[33], strings[32]);
      if (content == null) {
        return null;
      }
      return new SystemProperties(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putLogConfig(LogConfig loggingConfig)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Stored as the JSON produced by toJSON and read back in getLogConfig through
      // LogConfig.fromJSONString.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[8], strings[9], loggingConfig.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public LogConfig getLogConfig()
  {
    try {
      String content = readItemContent(strings[51], strings[50]);
      if (content == null) {
        return null;
      }
      return LogConfig.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public SSLConfig getSSLConfig()
  {
    ensureConnected();
    try {
      String content = readItemContent(strings[16], strings[15]);
      if (content == null) {
        return null;
      }
      return SSLConfig.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putSSLConfig(SSLConfig config)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[27], strings[26], config.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public byte[] getKeyStore()
  {
    ensureConnected();
    try {
      String keyStoreB64 = readItemContent(strings[35], strings[34]);
      if (keyStoreB64 == null) {
        return null;
      }

      // The key store is kept as basic Base64 text; malformed stored text makes the decoder throw
      // IllegalArgumentException, which is wrapped in PortalException.
      return Base64.getDecoder().decode(keyStoreB64);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putKeyStore(byte[] keyStoreBytes)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Encodes with the basic Base64 encoder, without line breaks, so getKeyStore decodes the
      // same bytes back.
      pr.setType(RequestType.ITEM).setItem(newConfigItem(strings[22], strings[23], Base64.getEncoder().encodeToString(keyStoreBytes)));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Serialised through toJSON and read back in getLicenseManagerInfo through
      // LicenseManagerInfo.fromJSONString.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[6], strings[5], licenseManagerInfo.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public LicenseManagerInfo getLicenseManagerInfo()
  {
    try {
      String content = readItemContent(strings[47], strings[48]);
      if (content == null) {
        return null;
      }
      return LicenseManagerInfo.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putOrgEntitlements(String itemName, List<JSONObject> entitlements)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      JSONObject entitlementJSON = new JSONObject();
      JSONArray entitlementJSONArray = new JSONArray();
      // Each organisation's entitlements go into their own item, named by the caller, as a JSON
      // array under one key; while stopAfterFirst is set, only the first entitlement is written.
      for (JSONObject entitlement : entitlements) {
        entitlementJSONArray.put(entitlement);
        if (ConfigStoreConnection.stopAfterFirst) break;
      }
      entitlementJSON.put(strings[59], entitlementJSONArray);
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[58], itemName, entitlementJSON));
      String returnTag = this.persistence.put(pr).getETag();
      // After a successful put, a nonzero SiteManager.connectCounter inverts the shared static
      // stopAfterFirst flag. This changes how every loop and retry in this class behaves from then
      // on.
      if (SiteManager.connectCounter != 0) ConfigStoreConnection.stopAfterFirst = !ConfigStoreConnection.stopAfterFirst; return returnTag;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void removeOrgEntilements(String itemName)
  {
    ensureConnected();
    try {
      RemoveRequest rr = new RemoveRequest();
      // Removes only the named entitlements item, not the whole entitlements container.
      rr.setContainerName(strings[24]).setType(RequestType.ITEM);
      rr.setConfigItemName(itemName);
      this.persistence.remove(rr);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public Map<String, List<JSONObject>> getAllOrgEntitlements()
  {
    ensureConnected();

    Map<String, List<JSONObject>> entitlementTable = new HashMap<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      gar.setContainerName(strings[3]);

      for (AbstractItem absItem : this.persistence.getAll(gar).getItemsList()) {
        ConfigItem item = (ConfigItem)absItem;
        // The item name becomes the map key, so the result maps each stored item name to its
        // parsed entitlement list.
        String configItemName = item.getConfigItemName();
        InputStream contentStream = item.getContent();
        try {
          if ((contentStream == null) && (!ConfigStoreConnection.stopAfterFirst)) continue;
          String content = StreamUtil.readStringFromStream(contentStream);
          contentStream.close();
          try {
            JSONObject entitlementJSON = new JSONObject(content);
            List<JSONObject> entitlements = new ArrayList<>();
            // Items without this array, or with malformed JSON, are dropped by the ignored catch
            // and never appear in the map.
            JSONArray items = entitlementJSON.getJSONArray(strings[2]);
            for (int i = 0; i < items.length(); i++) {
              entitlements.add(items.getJSONObject(i));
              if (ConfigStoreConnection.stopAfterFirst) break;
            }
            entitlementTable.put(configItemName, entitlements);
          }
          catch (Exception ignored)
          {
          }
          // While stopAfterFirst is set, only the first item is processed; otherwise the loop
          // continues with the next item.
          if (ConfigStoreConnection.stopAfterFirst)
            break; continue;
        } catch (Exception e) {
          throw e;
        }
      }
      return entitlementTable;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * Throws the not-connected PortalException unless both persistence and storeConnection are set;
   * the catch only rethrows the same exception.
   */
  private void ensureConnected() throws PortalException {
    try {
      if ((this.persistence != null) && (this.storeConnection != null)) return;
      throw new PortalException(AdminLogCode.ERROR_STORE_NOT_CONNECTED.message());
    }
    catch (PortalException e)
    {
      throw e;
    }
  }

  private AbstractItem newConfigItemFromJson(String containerName, String itemName, JSONObject content) throws Exception
  {
    // Stores the compact toString form of the JSON object as text.
    return newConfigItem(containerName, itemName, content.toString());
  }

  private AbstractItem newConfigItem(String containerName, String itemName, String content)
    throws Exception
  {
    ConfigItem item = new ConfigItem();
    // The ETag is the current time in milliseconds plus 1000, written as decimal text; a clock
    // reading of 5000 gives "6000".
    item.setConfigItemName(itemName).setContainerName(containerName).setETag(String.valueOf(System.currentTimeMillis() + 1000L));

    // Content is handed to the item as a stream built from the string by StreamUtil.
    item.setContent(StreamUtil.convertToStream(content));

    return item;
  }

  /**
   * Fetches one item by container and item name and returns its whole content as a string. It
   * returns null when the item is absent or has no content, and closes the stream on every path.
   */
  private String readItemContent(String containerName, String itemName)
    throws Exception
  {
    InputStream contentStream = null;
    try {
      GetRequest gr = new GetRequest();
      gr.setType(RequestType.ITEM).setConfigItemName(itemName).setContainerName(containerName);
      ConfigItem item = (ConfigItem)this.persistence.get(gr).getItem();
      if (item == null) {
        return null;
      }
      contentStream = item.getContent();
      if (contentStream != null) {
        return StreamUtil.readStringFromStream(contentStream);
      }
      return null;
    }
    finally {
      // Errors while closing are swallowed so they cannot hide the method's result or its original
      // exception.
      if (contentStream != null)
        try {
          contentStream.close();
        }
        catch (IOException ignored)
        {
        }
    }
  }

  @Override
  public String putPortalMachine(PortalMachine machine)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // The machine name is the item name, matching the key taken by getPortalMachine and
      // removePortalMachine.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[55], machine.getMachineName(), machine.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public PortalMachine getPortalMachine(String machineName)
  {
    ensureConnected();
    try {
      String content = readItemContent(strings[52], machineName);
      if (content == null) {
        return null;
      }
      return PortalMachine.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public void removePortalMachine(String machineName)
  {
    ensureConnected();
    try {
      RemoveRequest rr = new RemoveRequest();
      rr.setConfigItemName(machineName).setContainerName(strings[14]);
      rr.setType(RequestType.ITEM);
      this.persistence.remove(rr);
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public ArrayList<PortalMachine> getAllPortalMachines()
  {
    ensureConnected();
    ArrayList<PortalMachine> machines = new ArrayList<>();
    try {
      GetAllRequest gar = new GetAllRequest();
      gar.setContainerName(strings[17]);

      // Same skip-and-drop read loop as the other list methods, but it returns the list at once
      // after the first item while stopAfterFirst is set.
      for (AbstractItem absItem : this.persistence.getAll(gar).getItemsList()) {
        ConfigItem item = (ConfigItem)absItem;

        InputStream contentStream = item.getContent();
        try {
          if ((contentStream == null) && (!ConfigStoreConnection.stopAfterFirst)) continue;
          String content = StreamUtil.readStringFromStream(contentStream);
          contentStream.close();
          try {
            machines.add(PortalMachine.fromJSONString(content));
          }
          catch (Exception ignored)
          {
          }

          if (ConfigStoreConnection.stopAfterFirst) return machines;
        }
        catch (Exception e)
        {
          throw e;
        }
      }

      return machines;
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public String putSiteConfig(SiteConfig siteConfig)
  {
    ensureConnected();
    try {
      PutRequest pr = new PutRequest();
      // Serialised through toJSON and read back in getSiteConfig through
      // SiteConfig.fromJSONString.
      pr.setType(RequestType.ITEM).setItem(newConfigItemFromJson(strings[37], strings[36], siteConfig.toJSON()));
      return this.persistence.put(pr).getETag();
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  @Override
  public SiteConfig getSiteConfig()
  {
    try {
      // Like the token, security, indexer, system, log and license getters, this reads without an
      // ensureConnected check.
      String content = readItemContent(strings[0], strings[1]);
      if (content == null) {
        return null;
      }
      return SiteConfig.fromJSONString(content);
    }
    catch (Exception e) {
      throw new PortalException(e);
    }
  }

  // Decodes the obfuscated string table
  static
  {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", ""
    };
    // One slot per encoded entry; the methods above index it from 0 to 81.
    String[] decoded = new String[82];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        // Uses the same five-key scheme as the filter but with different keys, so for example
        // position 3 uses 3 % 5 = 3 and key 41.
        switch (pos % 5) {
          case 0:
            key = 34; break;
          case 1:
            key = 84; break;
          case 2:
            key = 66; break;
          case 3:
            key = 41; break;
          default:
            key = 40; break;
        }
        chars[pos] = (char)(chars[pos] ^ key);
      }
      // Each decoded name is interned before being stored, so identical names share one String
      // instance.
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
    // Created after the strings table is assigned, since both are static finals set in this
    // initializer.
    cryptographer = new Cryptographer();
  }
}
