/*
 * Runs on the shared site started by TestPortal and exercises each /local operation by posting a
 * form. Each result is then read back through the admin API or straight from the site's config
 * store. Operations that restart the web server go through postAndAwait, which checks for success
 * and waits for the restart before anything else is sent. Tests change shared site settings and
 * leave most of them in place; only the log settings are put back, in a finally block.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local operations under /local, through the running program. Calls that
 * restart the web server are awaited before the next request.
 */
class LocalResourceTest {

    private static final String LOCAL = "/portaladmin/local";

    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
    }

    private static JSONObject post(String operation, String form) throws Exception {
        return TestPortal.post(LOCAL + operation, form);
    }

    // Posts an operation that succeeds and restarts the web server after 10 s, and awaits that
    private static void postAndAwait(String operation, String form) throws Exception {
        JSONObject answer = post(operation, form);
        // The answer is passed as a supplier, so the failure message is built only when the
        // assertion fails.
        assertEquals("success", answer.getString("status"), answer::toString);
        // Hands TestPortal the 10 s delay, so the next request is not sent to a server that is
        // about to stop.
        TestPortal.awaitRestart(10000L);
    }

    /**
     * Reads values straight from the site's config store, bypassing the HTTP API.
     */
    private static ConfigStore store() {
        return SiteManager.getInstance().getConfigStore();
    }

    @Test
    void registerEditUnregisterWebAdaptor() throws Exception {
        // Registers with a URL distinctive enough to find the adaptor in the list, since its id is
        // assigned by the site and read back afterwards.
        assertEquals("success", post("/registerWebAdaptor", "webAdaptorURL="
                + TestPortal.encode("http://local-wa.example.com/gw") + "&machineName=local-wa&machineIP=10.0.0.3"
                + "&httpPort=80&httpsPort=443").getString("status"));
        JSONObject listed = SystemResourcesTest.find(TestPortal.get("/portaladmin/system/webadaptors"), "url",
                "http://local-wa.example.com/gw");
        String id = listed.getString("id");

        // The edit changes the name, the URL and both ports; only the URL and the HTTP port are
        // checked.
        assertEquals("success", post("/editWebAdaptor", "id=" + id + "&machineName=local-wa-b&URL="
                + TestPortal.encode("http://local-wa-b.example.com/gw") + "&httpPort=82&httpsPort=445")
                .getString("status"));
        JSONObject edited = TestPortal.get("/portaladmin/system/webadaptors/" + id);
        assertEquals("http://local-wa-b.example.com/gw", edited.getString("url"));
        assertEquals(82, edited.getInt("httpPort"));
        assertEquals("error", post("/editWebAdaptor", "id=local-no-such-id&URL="
                + TestPortal.encode("http://local-wa-c.example.com/gw")).getString("status"));

        assertEquals("success", post("/unregisterWebAdaptor", "id=" + id).getString("status"));
        assertNull(SystemResourcesTest.find(TestPortal.get("/portaladmin/system/webadaptors"), "id", id));
    }

    @Test
    void editDirectory() throws Exception {
        // The INDEX directory's own JSON is edited and posted back whole, so every field except
        // the description stays as it was read.
        JSONObject index = TestPortal.get("/portaladmin/system/directories/INDEX");
        index.put("description", "local-index");
        // Editing INDEX answers success without being awaited, whereas the DB edit below goes
        // through postAndAwait.
        assertEquals("success", post("/editDirectory", "serverDirectory=" + TestPortal.encode(index.toString()))
                .getString("status"));
        assertEquals("local-index", TestPortal.get("/portaladmin/system/directories/INDEX").getString("description"));

        JSONObject db = TestPortal.get("/portaladmin/system/directories/DB");
        db.put("description", "local-db");
        postAndAwait("/editDirectory", "serverDirectory=" + TestPortal.encode(db.toString()));
        assertEquals("local-db", TestPortal.get("/portaladmin/system/directories/DB").getString("description"));

        // An empty form names no directory and answers a 404 code.
        assertEquals(404, post("/editDirectory", "").getInt("code"));
    }

    @Test
    void updateDataBaseAdminAccount() throws Exception {
        // the user name pattern is blank: only an empty name passes it
        assertEquals("error", post("/updateDataBaseAdminAccount", "username=localdba&password=").getString("status"));
        // The empty name succeeds and restarts the server; the account is then written as a file
        // in the first DB directory.
        postAndAwait("/updateDataBaseAdminAccount", "username=&password=");
        String db = SiteManager.getInstance().getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0]
                .getDirectoryPath();
        assertTrue(new File(db, "db-admin-account.json").isFile());
    }

    @Test
    void updateIdentityStoreAndSecurityConfig() throws Exception {
        // Empty user and group store forms are accepted, and so is a user store given alone.
        assertEquals("success", post("/updateIdentityStore", "userStoreConfig=&groupStoreConfig=").getString("status"));
        assertEquals("success", post("/updateIdentityStore", "userStoreConfig="
                + TestPortal.encode("{\"type\":\"BUILTIN\"}")).getString("status"));

        assertEquals("success", post("/updateSecurityConfig",
                "securityConfig=" + TestPortal.encode("{\"localTag\":\"local-1\"}")).getString("status"));
        // The security config posted through /local comes back under properties in
        // /security/config.
        assertEquals("local-1", TestPortal.get("/portaladmin/security/config").getJSONObject("properties")
                .getString("localTag"));
    }

    @Test
    void updateTokenIndexLicenseManagerAndSystemProperties() throws Exception {
        // Malformed JSON answers an error and is not awaited.
        assertEquals("error", post("/updateTokenConfig", "tokenConfig=" + TestPortal.encode("{bad")).getString("status"));
        // Each update below restarts the server and is checked by reading the stored value
        // straight from the config store.
        postAndAwait("/updateTokenConfig", "tokenConfig=" + TestPortal.encode("{\"tokenTag\":\"local-token\"}"));
        assertEquals("local-token", store().getTokenConfig().getString("tokenTag"));

        postAndAwait("/updateIndexConfig", "indexerConfig=" + TestPortal.encode("{\"indexTag\":\"local-index\"}"));
        assertEquals("local-index", store().getIndexerInfo().getString("indexTag"));

        postAndAwait("/updateLicenseManager",
                "licenseManagerInfo=" + TestPortal.encode("{\"licenseTag\":\"local-license\"}"));
        assertEquals("local-license", store().getLicenseManagerInfo().getString("licenseTag"));

        // System properties are read back through the system manager rather than through the
        // store.
        postAndAwait("/updateSystemProperties", "properties=" + TestPortal.encode("{\"systemTag\":\"local-system\"}"));
        assertEquals("local-system",
                SiteManager.getInstance().getSystemManager().getSystemProperties().getString("systemTag"));
    }

    @Test
    void updateWebServerCertificateConfig() throws Exception {
        // An unknown key alias is refused; the selfsigned alias then becomes the server
        // certificate after the restart.
        assertEquals("error", post("/updateWebServerCertificateConfig", "keyAlias=localnosuchalias").getString("status"));
        postAndAwait("/updateWebServerCertificateConfig", "keyAlias=selfsigned");

        // The client accepts any certificate, so the self-signed one does not fail the handshake;
        // a successful health check shows that HTTPS serves with the new configuration.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new TrustAll() }, null);
        // The HTTPS port is taken from the portal.https.port system property.
        HttpResponse<String> response = HttpClient.newBuilder().sslContext(trustAll).build().send(HttpRequest
                .newBuilder(URI.create("https://localhost:" + System.getProperty("portal.https.port")
                        + "/portaladmin/healthCheck?f=json")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("success", new JSONObject(response.body()).getString("status"));
    }

    @Test
    void logEditCleanAndQuery() throws Exception {
        // A fresh log folder, so the first file listed must be the one that this test's record
        // went to.
        Path logs = Files.createTempDirectory("local-logs");
        assertEquals("success", post("/logEdit", "logDir=" + TestPortal.encode(logs.toString())
                + "&logLevel=INFO&maxLogFileAge=5").getString("status"));
        try {
            LoggerFactory.getPortalAdminLogger().log(Level.INFO, "local-log-record");
            try (var files = Files.list(logs)) {
                assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("local-log-record"));
            }

            // logClean deletes every file in the folder and leaves it empty.
            assertEquals("success", post("/logClean", "").getString("status"));
            try (var files = Files.list(logs)) {
                assertEquals(0, files.count());
            }

            // the filter's charset names are blank: the query ends in its invalid filter error
            JSONObject query = TestPortal.get(LOCAL + "/logQuery");
            assertEquals("error", query.getString("status"));
            assertEquals("{}", query.getJSONArray("messages").getString(0));
        } finally {
            // Resets logging to an empty folder setting and WARNING whatever failed above, so
            // later tests do not keep logging into this temporary folder at INFO.
            post("/logEdit", "logDir=&logLevel=WARNING");
        }
    }

    @Test
    void restart() throws Exception {
        // A GET is enough for restart; the server stops after answering, so the health check waits
        // for it to come back.
        assertEquals("success", TestPortal.get(LOCAL + "/restart").getString("status"));
        TestPortal.awaitRestart(20000L);
        assertEquals("success", TestPortal.get("/portaladmin/healthCheck").getString("status"));
    }

    // Trusts every certificate and host: the site's certificate is self-signed
    private static final class TrustAll extends X509ExtendedTrustManager {

        /**
         * Every check method returns without throwing, which is how a trust manager accepts a
         * chain.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, java.net.Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
