/*
 * Registers, lists, validates, updates and removes the servers federated with this site. The
 * registered set lives in one file, federated-servers.json in the config folder, which holds a
 * servers array. Every change reads the whole file, edits the list and rewrites it, and the
 * methods that do this are synchronized on the manager so two changes cannot interleave. Contact
 * with the servers themselves goes through ServerClient. Federation generates a token and fetches
 * admin and rest info before anything is saved, and validation fetches rest info.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.core.client.ServerRestInfoJson;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Federates servers with this site. The registered servers are kept in one JSON file in the
 * config folder; the servers themselves are reached through ServerClient.
 */
public class ServerFederationManager {

  public static final String SERVERS_FILE = "federated-servers.json";

  private final ServerClient client = new ServerClient();

  public synchronized Server[] getRegisteredServers() {
    List<Server> servers = load();
    return servers.toArray(new Server[servers.size()]);
  }

  /**
   * Scans the stored list in order and returns the first server whose id matches. Gives null when
   * none matches or the file does not exist yet.
   */
  public synchronized Server getServer(String id) {
    for (Server server : load()) {
      if (server.getId().equals(id)) {
        return server;
      }
    }
    return null;
  }

  /**
   * Checks the admin credentials and both URLs with the server, then registers it.
   */
  public synchronized Server federateServer(String url, String adminUrl, String username, String password)
      throws Exception {
    // The list is loaded before the server calls, so the lock covers the whole read-modify-write.
    // If the token or either info call throws, nothing is saved.
    List<Server> servers = load();
    AccessInfo accessInfo = client.generateToken(adminUrl, username, password);
    client.getServerAdminInfo(adminUrl, accessInfo);
    client.getServerRestInfo(url);
    // The id is a random UUID with its dashes removed, which leaves 32 hex digits. Nothing checks
    // for duplicates, so the same URL federated twice gets two entries.
    Server server = new Server(UUID.randomUUID().toString().replace("-", ""), url, adminUrl);
    servers.add(server);
    save(servers);
    return server;
  }

  /**
   * Asks the server for its rest info; the answer carries it.
   */
  public JSONObject validateServer(Server server) throws Exception {
    // Not synchronized, because it never touches the file, only the given server. A failure of the
    // rest-info call propagates to the caller.
    ServerRestInfoJson restInfo = client.getServerRestInfo(server.getUrl());
    JSONObject result = result(server, "success");
    result.put("restInfo", restInfo);
    return result;
  }

  /**
   * Validates every registered server; a server that fails is listed with its error.
   */
  public JSONObject validateAllServers() {
    JSONArray results = new JSONArray();
    // getRegisteredServers holds the lock only while reading the file. The network calls therefore
    // run outside the lock, and a change made meanwhile is not seen in this loop.
    for (Server server : getRegisteredServers()) {
      try {
        results.put(validateServer(server));
      } catch (Exception e) {
        JSONObject result = result(server, "error");
        JSONArray messages = new JSONArray();
        // String.valueOf turns a null exception message into the text "null" instead of failing.
        messages.put(String.valueOf(e.getMessage()));
        result.put("messages", messages);
        results.put(result);
      }
    }
    JSONObject answer = new JSONObject();
    answer.put("servers", results);
    return answer;
  }

  /**
   * Changes the hosted flag and the role of a registered server.
   */
  public synchronized void updateFederatedServer(Server server, String isHosted, String serverRole) {
    // A null or blank isHosted or serverRole leaves that field as it was. After trimming, any text
    // other than "true" (case ignored) sets hosted to false, and an unknown role name throws
    // before anything is saved. An id that is not registered changes nothing, but the file is
    // still rewritten.
    List<Server> servers = load();
    for (Server registered : servers) {
      if (registered.getId().equals(server.getId())) {
        if (!isBlank(serverRole)) {
          registered.setServerRole(ServerRole.valueOf(serverRole.trim()));
        }
        if (!isBlank(isHosted)) {
          registered.setHosted(Boolean.parseBoolean(isHosted.trim()));
        }
      }
    }
    save(servers);
  }

  public synchronized void unfederateServer(Server server) {
    List<Server> servers = load();
    // Removes every entry with that id. An unknown id leaves the list unchanged, and the file is
    // rewritten either way.
    servers.removeIf(registered -> registered.getId().equals(server.getId()));
    save(servers);
  }

  private static JSONObject result(Server server, String status) {
    JSONObject result = new JSONObject();
    result.put("id", server.getId());
    result.put("url", server.getUrl());
    result.put("status", status);
    return result;
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  private static File serversFile() {
    return new File(PathFinder.getConfigDir(), SERVERS_FILE);
  }

  /**
   * A missing file means no servers yet, so an empty list is returned instead of an error. A read
   * failure becomes an UncheckedIOException.
   */
  private static List<Server> load() {
    List<Server> servers = new ArrayList<Server>();
    File file = serversFile();
    if (!file.isFile()) {
      return servers;
    }
    try {
      // Decoded as UTF-8, the same charset that save writes with.
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      JSONArray array = json.getJSONArray("servers");
      for (int index = 0; index < array.length(); index++) {
        servers.add(Server.fromJSON(array.getJSONObject(index)));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return servers;
  }

  private static void save(List<Server> servers) {
    JSONArray array = new JSONArray();
    for (Server server : servers) {
      array.put(server.toJSON());
    }
    JSONObject json = new JSONObject();
    json.put("servers", array);
    File file = serversFile();
    try {
      // Creates the config folder when it is absent. The file is then written whole with two-space
      // indentation, replacing whatever was there.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
