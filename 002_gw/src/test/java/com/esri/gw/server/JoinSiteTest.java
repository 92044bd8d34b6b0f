/*
 * Starts the primary in this JVM through TestPortal, and a standby as a separate java process with
 * its own free ports and home. Ordered tests then join, query and take apart the two-machine site.
 * Each test depends on the state the one before left: the join in 1, HA plugin pause and resume in
 * 2, restore and deleteHA in 3, a second join and rollbackHA in 4. Every operation that restarts
 * the standby is followed by awaitStandby, which sleeps past the expected restart and then polls
 * until the standby answers.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.TestHome;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A second program in its own process joins the shared site as its standby,
 * then the HA operations of /local run on both machines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JoinSiteTest {

    /**
     * Expected message texts, compared exactly with the first entry of an answer's messages array.
     */
    private static final String NOT_INITIALIZED = "site not initialized";
    private static final String IMPORT_REFUSED = "Importing a site is not allowed in a site of two machines.";
    private static final String POST_ONLY = "This operation is supported only with POST.";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The standby process and its HTTP port are shared by all ordered tests and stopped after the
     * last one.
     */
    private static Process standby;
    private static int standbyPort;

    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
        // The standby's home is a fresh folder inside the shared test home, so its files stay
        // apart from the primary's.
        Path home = Files.createTempDirectory(TestHome.use(), "standby");
        standbyPort = TestPortal.freePort();
        // The child JVM reuses this JVM's java binary and class path, and gets its home and both
        // ports as system properties; its output and errors go to standby.log in its home.
        standby = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dportal.home=" + home,
                "-Dportal.http.port=" + standbyPort, "-Dportal.https.port=" + TestPortal.freePort(),
                PortalServer.class.getName()).redirectErrorStream(true)
                .redirectOutput(home.resolve("standby.log").toFile()).start();
        // A time 1.5 s in the past makes the first sleep zero, so polling the fresh process starts
        // at once.
        awaitStandby(System.currentTimeMillis() - 1500L);
    }

    @AfterAll
    static void stop() throws Exception {
        if (standby != null) {
            standby.destroy();
            standby.waitFor();
        }
    }

    // A JSON request to the standby program (f=json); a null form sends a GET
    private static JSONObject standby(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + standbyPort
                + "/portaladmin" + path + "?f=json"));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return new JSONObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    // Waits past a restart of the standby due at the given time, until it answers again
    private static void awaitStandby(long restartAt) throws Exception {
        // Sleeps until 1.5 s after the expected restart, so the poll cannot reach the old server
        // before it goes down; for example, restartAt 20 s ahead sleeps about 21.5 s.
        Thread.sleep(Math.max(0L, restartAt + 1500L - System.currentTimeMillis()));
        // Then polls every 250 ms for up to 60 s; any HTTP answer counts, and only a connection
        // failure leads to a retry.
        long deadline = System.currentTimeMillis() + 60000L;
        while (true) {
            try {
                CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + standbyPort + "/portaladmin/"))
                        .timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                // A dead standby or a passed deadline rethrows the connection error instead of
                // waiting longer.
                if (!standby.isAlive() || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250L);
            }
        }
    }

    private static void joinSite() throws Exception {
        Path content = Files.createTempDirectory(TestHome.use(), "standby-content");
        // The user name and password are sent empty, since a named user is refused, as the last
        // test shows.
        JSONObject joined = standby("/joinSite", "machineAdminUrl=" + TestPortal.encode(TestPortal.adminUrl())
                + "&username=&password=&contentdir=" + TestPortal.encode(content.toString()));
        assertEquals("success", joined.getString("status"), joined.toString());
        // The standby restarts after joining, so the next request waits for 20 s plus the margin.
        awaitStandby(System.currentTimeMillis() + 20000L);
    }

    private static String message(JSONObject answer) {
        return answer.getJSONArray("messages").getString(0);
    }

    // The replication states of the site's machines, from the primary's export of the site
    private static Set<String> replicationStates() throws Exception {
        Path location = Files.createTempDirectory(TestHome.use(), "ha-export");
        JSONObject exported = TestPortal.post("/portaladmin/exportSite", "location=" + TestPortal.encode(location.toString()));
        // The export answer gives the written file's path under a blank key, and that file's
        // machines array must list both machines.
        JSONArray machines = new JSONObject(Files.readString(Paths.get(exported.getString("")))).getJSONArray("machines");
        assertEquals(2, machines.length());
        Set<String> states = new HashSet<>();
        for (Object machine : machines) {
            states.add(((JSONObject) machine).getString("replicationState"));
        }
        return states;
    }

    @Test
    @Order(1)
    void joinedStandbyAnswersTheSiteAndIsRefusedExport() throws Exception {
        joinSite();

        JSONObject root = TestPortal.get("/portaladmin/");
        assertFalse(root.has("status"));
        // Both machines answer the root with the same site description.
        assertTrue(root.similar(standby("/", null)));
        String refused = "Exporting the site is not allowed on the standby machine.";
        assertEquals(refused, message(standby("/exportSite", null)));
        // Export on the standby is refused for a GET and for an empty POST alike.
        assertEquals(refused, message(standby("/exportSite", "")));
        // Import on the primary is refused too, with its own message, while the site has two
        // machines.
        assertEquals(IMPORT_REFUSED, message(TestPortal.get("/portaladmin/importSite")));
    }

    @Test
    @Order(2)
    void stopAndResumeHAPluginFlipReplicationState() throws Exception {
        // both answer without an object set: the generic error object, no error code
        JSONObject generic = new JSONObject().put("status", "error").put("messages", new JSONArray().put(""));
        assertTrue(generic.similar(standby("/local/stopHAPlugin", null)));
        assertTrue(generic.similar(TestPortal.get("/portaladmin/local/stopHAPlugin")));
        // A set holding a single state means both machines of the site share it.
        assertEquals(Set.of("PAUSED"), replicationStates());

        assertTrue(generic.similar(standby("/local/resumeHAPlugin", null)));
        assertTrue(generic.similar(TestPortal.get("/portaladmin/local/resumeHAPlugin")));
        assertEquals(Set.of("RUNNING"), replicationStates());
    }

    @Test
    @Order(3)
    void restoreOnPrimaryThenDeleteHAResetsStandby() throws Exception {
        assertEquals("success", TestPortal.get("/portaladmin/local/restore").getString("status"));
        // the standby is no machine of the site any more, though still connected to its store
        assertEquals("error", standby("/healthCheck", null).getString("status"));
        assertEquals("success", standby("/local/deleteHA", null).getString("status"));
        // Both restarts are due about 20 s out; the standby's time is fixed before awaiting the
        // primary, so the standby's own wait is not pushed later.
        long standbyRestartAt = System.currentTimeMillis() + 20000L;
        TestPortal.awaitRestart(20000L);
        awaitStandby(standbyRestartAt);

        // Without a standby, import is no longer refused for two machines and falls through to the
        // POST-only check.
        assertEquals(POST_ONLY, message(TestPortal.get("/portaladmin/importSite")));
        assertEquals(NOT_INITIALIZED, message(standby("/", null)));
    }

    @Test
    @Order(4)
    void rollbackHATakesStandbyOutOfTheSite() throws Exception {
        // Joins again, since test 3 left the standby outside the site.
        joinSite();
        assertEquals("success", standby("/local/rollbackHA", null).getString("status"));
        awaitStandby(System.currentTimeMillis() + 20000L);

        assertEquals(POST_ONLY, message(TestPortal.get("/portaladmin/importSite")));
        // without a site the HA plugin has no machine to pause
        assertEquals(NOT_INITIALIZED, message(standby("/local/stopHAPlugin", null)));
    }

    @Test
    @Order(5)
    void joinSiteRefusesNamedUser() throws Exception {
        // the blank user name pattern refuses any name: the refusal answers the JSON error
        assertEquals("error", standby("/joinSite", "machineAdminUrl=" + TestPortal.encode(TestPortal.adminUrl())
                + "&username=siteadmin&password=&contentdir=").getString("status"));
    }
}
