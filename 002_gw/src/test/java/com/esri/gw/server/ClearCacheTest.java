package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.TestHome;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 56: POST /sharing/rest/clearCache through the sharing endpoint in an embedded Tomcat.
 */
class ClearCacheTest {

    private static Tomcat tomcat;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(TestHome.use().resolve("tomcat").toString());
        tomcat.setPort(0);
        Context context = tomcat.addContext("/sharing", null);
        Tomcat.addServlet(context, "sharing", new SharingServlet());
        context.addServletMappingDecoded("/*", "sharing");
        tomcat.getConnector();
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static JSONObject postClearCache(String format) throws Exception {
        URL url = new URL("http://localhost:" + port + "/sharing/rest/clearCache?f=" + format);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("application/json"));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void clearCacheAnswersFailureWithoutResourceAndErrorForNonJsonFormat() throws Exception {
        JSONObject missingResource = postClearCache("json");
        assertFalse(missingResource.getBoolean("success"));

        // a non-JSON format is refused: the answer is the error one, not the missing-resource one
        JSONObject error = postClearCache("html");
        assertFalse(error.getBoolean("success"));
        assertNotEquals(missingResource.optString("message"), error.optString("message"));
    }
}
