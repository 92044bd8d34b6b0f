package com.esri.arcgis.portal.admin.core.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerFederationManagerTest {

  @TempDir
  Path home;

  @BeforeEach
  void setHome() {
    System.setProperty("portal.home", home.toString());
  }

  @AfterEach
  void clearHome() {
    System.clearProperty("portal.home");
  }

  @Test
  void federateEndsInTheHttpClientErrorBeforeAnyRequest() throws Exception {
    try (ServerSocket gisServer = new ServerSocket(0)) {
      String base = "http://localhost:" + gisServer.getLocalPort() + "/server";
      Exception e = assertThrows(Exception.class,
          () -> new ServerFederationManager().federateServer(base, base + "/admin", "admin", "secret"));
      assertTrue(e.getMessage().startsWith("Failed to generate a token"), e.getMessage());
      gisServer.setSoTimeout(200);
      assertThrows(SocketTimeoutException.class, gisServer::accept);
    }
    assertEquals(0, new ServerFederationManager().getRegisteredServers().length);
    assertEquals(0, new ServerFederationManager().validateAllServers().getJSONArray("servers").length());
  }

  @Test
  void registeredServersSurviveANewManager() throws Exception {
    JSONArray servers = new JSONArray();
    servers.put(new Server("a1", "https://gis/server", "https://gis/server/admin").toJSON());
    JSONObject file = new JSONObject();
    file.put("servers", servers);
    new File(PathFinder.getConfigDir()).mkdirs();
    Files.write(new File(PathFinder.getConfigDir(), ServerFederationManager.SERVERS_FILE).toPath(),
        file.toString().getBytes(StandardCharsets.UTF_8));

    ServerFederationManager manager = new ServerFederationManager();
    assertNull(manager.getServer("unknown"));
    manager.updateFederatedServer(manager.getServer("a1"), "true", "FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING");

    Server server = new ServerFederationManager().getServer("a1");
    assertEquals(ServerRole.FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING, server.getServerRole());
    assertTrue(server.isHosted());
    assertEquals("error", new ServerFederationManager().validateAllServers()
        .getJSONArray("servers").getJSONObject(0).getString("status"));

    new ServerFederationManager().unfederateServer(server);
    assertEquals(0, new ServerFederationManager().getRegisteredServers().length);
    assertFalse(new File(PathFinder.getConfigDir(), ServerFederationManager.SERVERS_FILE + ".tmp").exists());
  }
}
