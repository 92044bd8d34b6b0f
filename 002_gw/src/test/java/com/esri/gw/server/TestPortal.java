/*
 * Starts the program under test once per JVM and gives tests GET and POST helpers that return the
 * parsed JSON answer. httpPort is both the port and the started flag: it is zero until start picks
 * free ports and sets them as system properties, before it calls PortalServer.start. Every request
 * goes to localhost on that port with f=json added. start or startWithSite must run before get,
 * post or awaitRestart, or the URI is built with port 0.
 */
package com.esri.gw.server;

import com.esri.gw.TestHome;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

/**
 * The running program for the tests: the start, once, on free ports under the test home folder,
 * and JSON requests to it (f=json).
 */
public final class TestPortal {

    /**
     * One client is shared by all requests and all test classes.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Static and zero until the first start, so every test class in the same JVM uses the same
     * running program.
     */
    private static int httpPort;

    private TestPortal() {
    }

    /**
     * Synchronized, so two test classes starting at the same time cannot both see zero and start
     * the program twice.
     */
    public static synchronized void start() throws Exception {
        if (httpPort == 0) {
            TestHome.use();
            httpPort = freePort();
            System.setProperty("portal.http.port", String.valueOf(httpPort));
            System.setProperty("portal.https.port", String.valueOf(freePort()));
            PortalServer.start();
        }
    }

    // Starts the program and creates its site where it has no healthy one
    public static synchronized void startWithSite() throws Exception {
        start();
        // optString gives an empty string when the answer has no status, so a missing status also
        // leads to creating a site.
        if (!"success".equals(get("/portaladmin/healthCheck").optString("status"))) {
            JSONObject created = post("/portaladmin/createNewSite", "username=&password=&contentDir="
                    + encode(TestHome.use().resolve("content").toString()));
            if (!"success".equals(created.optString("status"))) {
                // This fails the caller's setup and puts the program's whole answer in the
                // message.
                throw new IllegalStateException("No site: " + created);
            }
            // Site creation answers before the program restarts, so the helper waits before any
            // test sends requests.
            awaitRestart(20000L);
        }
    }

    public static String adminUrl() {
        return "http://localhost:" + httpPort + "/portaladmin";
    }

    public static JSONObject get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET().build());
    }

    public static JSONObject post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }

    // Waits for the restart that a request asked for after the delay, until the program answers again
    public static void awaitRestart(long delay) throws Exception {
        // The fixed sleep first lets the program go down, so the poll below does not reach it
        // before the restart. For a delay of 20000 the sleep is 21500 ms.
        Thread.sleep(delay + 1500L);
        // The deadline starts counting after the sleep, giving 60 s more for the program to come
        // back.
        long deadline = System.currentTimeMillis() + 60000L;
        while (true) {
            try {
                // Any HTTP answer ends the wait, whatever its status. Only IOException, which
                // includes a refused connection or the 5 s request timeout, is retried, every 250
                // ms. Once past the deadline the last exception is thrown again.
                CLIENT.send(HttpRequest.newBuilder(uri("/portaladmin/")).timeout(Duration.ofSeconds(5)).build(),
                        HttpResponse.BodyHandlers.ofString());
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(250L);
            }
        }
    }

    public static String encode(String value) {
        // Form encoding in UTF-8, as the form bodies use. A space becomes +, and / and : are
        // percent-encoded.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port. The socket is closed when the
        // method returns, so only the number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + httpPort + path + (path.contains("?") ? "&" : "?") + "f=json");
    }

    private static JSONObject send(HttpRequest request) throws Exception {
        // The body is parsed whatever the HTTP status, so error codes are read from the JSON. A
        // body that is not a JSON object makes the JSONObject constructor throw.
        return new JSONObject(CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
