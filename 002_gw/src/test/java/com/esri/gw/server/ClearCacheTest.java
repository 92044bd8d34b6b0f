/*
 * Starts the test program once for the class and posts clearCache twice, once asking for JSON and
 * once for a refused format, then compares the two answers.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST /sharing/rest/clearCache through the sharing endpoint of the start, on a free port.
 */
class ClearCacheTest {

    @BeforeAll
    static void start() throws Exception {
        TestPortal.start();
    }

    private static JSONObject postClearCache(String format) throws Exception {
        // The sharing URL is derived from the admin URL by swapping its path, so it follows
        // whatever port TestPortal picked.
        URL url = new URL(TestPortal.adminUrl().replace("/portaladmin", "/sharing/rest/clearCache?f=" + format));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // Both answers come back with status 200 and a JSON content type; failure shows only in
        // the success flag and the message.
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("application/json"));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void clearCacheAnswersFailureWithoutResourceAndErrorForNonJsonFormat() throws Exception {
        // The request names no resource, so this first answer is the missing-resource failure.
        JSONObject missingResource = postClearCache("json");
        assertFalse(missingResource.getBoolean("success"));

        // a non-JSON format is refused: the answer is the error one, not the missing-resource one
        JSONObject error = postClearCache("html");
        assertFalse(error.getBoolean("success"));
        assertNotEquals(missingResource.optString("message"), error.optString("message"));
    }
}
