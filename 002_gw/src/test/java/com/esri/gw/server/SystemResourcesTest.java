/*
 * Runs the web adaptor and server directory admin endpoints through the shared running program.
 * The tests register entries with names of their own (sys-… adaptors, the SYSDIR directory). The
 * lists they read may hold entries from other test classes, so every list is searched with find,
 * never read by position. The adaptor test goes in the order register, list, get, edit,
 * unregister, then updates the adaptors' config. The directory test checks that a bad registration
 * is refused before it registers, reads back and edits a real one.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Web adaptors and server directories under /system, through the running program.
 */
class SystemResourcesTest {

    /**
     * Base paths only. TestPortal appends f=json to every request, so each answer comes back as a
     * JSON object.
     */
    private static final String ADAPTORS = "/portaladmin/system/webadaptors";
    private static final String DIRECTORIES = "/portaladmin/system/directories";

    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
    }

    // The listed entry whose value under key is value, else null
    static JSONObject find(JSONObject list, String key, String value) {
        JSONArray items = list.getJSONArray("");
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void webAdaptorsRegisterListGetEditUnregisterAndConfig() throws Exception {
        // Two adaptors are registered so that, after unregistering one, the test can check that
        // the other is still listed.
        for (String name : new String[] { "sys-wa-1", "sys-wa-2" }) {
            assertEquals("success", TestPortal.post(ADAPTORS + "/register", "webAdaptorURL="
                    + TestPortal.encode("http://" + name + ".example.com/gw") + "&machineName=" + name
                    + "&machineIP=10.0.0.1&description=d&httpPort=80&httpsPort=443").getString("status"));
        }
        JSONObject list = TestPortal.get(ADAPTORS);
        // If a registration did not appear in the list, find returns null and getString throws,
        // which fails the test here.
        String first = find(list, "url", "http://sys-wa-1.example.com/gw").getString("id");
        String second = find(list, "url", "http://sys-wa-2.example.com/gw").getString("id");

        assertEquals("sys-wa-1", TestPortal.get(ADAPTORS + "/" + first).getString("machineName"));
        // An unknown id gives status error and code 404 in the JSON body. The HTTP status itself
        // is never checked.
        JSONObject unknown = TestPortal.get(ADAPTORS + "/sys-no-such-id");
        assertEquals("error", unknown.getString("status"));
        assertEquals(404, unknown.getInt("code"));

        // The edit form takes URL, machineName and the two ports. The read-back below checks that
        // the new URL and the https port 444 were stored.
        assertEquals("success", TestPortal.post(ADAPTORS + "/" + first + "/edit", "machineName=sys-wa-1b&URL="
                + TestPortal.encode("http://sys-wa-1b.example.com/gw") + "&httpPort=81&httpsPort=444")
                .getString("status"));
        JSONObject edited = TestPortal.get(ADAPTORS + "/" + first);
        assertEquals("http://sys-wa-1b.example.com/gw", edited.getString("url"));
        assertEquals(444, edited.getInt("httpsPort"));

        assertEquals("success", TestPortal.post(ADAPTORS + "/" + first + "/unregister", "").getString("status"));
        list = TestPortal.get(ADAPTORS);
        assertNull(find(list, "id", first));
        assertNotNull(find(list, "id", second));
        // Unregistering an id that is already gone answers error, not success.
        assertEquals("error", TestPortal.post(ADAPTORS + "/" + first + "/unregister", "").getString("status"));
        // The second adaptor is removed as well, so neither registration stays in the shared
        // program's list.
        assertEquals("success", TestPortal.post(ADAPTORS + "/" + second + "/unregister", "").getString("status"));

        // The config update takes a JSON object, URL-encoded into the form. The GET on config
        // reads back its sharedKey.
        assertEquals("success", TestPortal.post(ADAPTORS + "/config/update",
                "webAdaptorsConfig=" + TestPortal.encode("{\"sharedKey\":\"sys-key\"}")).getString("status"));
        assertEquals("sys-key", TestPortal.get(ADAPTORS + "/config").getString("sharedKey"));
    }

    @Test
    void serverDirectoriesListRegisterGetEdit() throws Exception {
        // A created site lists directories named DB and INDEX, which the test expects before it
        // registers its own.
        JSONObject list = TestPortal.get(DIRECTORIES);
        assertNotNull(find(list, "name", "DB"));
        assertNotNull(find(list, "name", "INDEX"));

        // The folder goes under the system temp folder, not under TestHome. The subfolder one does
        // not exist yet.
        Path folder = Files.createTempDirectory("sys-dir");
        String path = folder.resolve("one").toString();
        // An unknown directoryType is refused. The 404 below shows nothing was registered under
        // SYSDIR despite the attempt.
        assertEquals("error", TestPortal.post(DIRECTORIES + "/register", "name=SYSDIR&physicalPath="
                + TestPortal.encode(path) + "&directoryType=NOSUCHTYPE").getString("status"));
        assertEquals(404, TestPortal.get(DIRECTORIES + "/SYSDIR").getInt("code"));

        JSONObject registered = TestPortal.post(DIRECTORIES + "/register", "name=SYSDIR&physicalPath="
                + TestPortal.encode(path) + "&directoryType=INDEX&description=d");
        assertEquals("success", registered.getString("status"));
        // A successful registration leads to a restart, so the test waits as awaitRestart does: it
        // sleeps 11.5 s and then polls.
        TestPortal.awaitRestart(10000L);
        assertEquals(path, TestPortal.get(DIRECTORIES + "/SYSDIR").getString("physicalPath"));
        // The subfolder did not exist before, so finding it as a directory shows the registration
        // created the folder.
        assertTrue(Files.isDirectory(folder.resolve("one")));

        String other = folder.resolve("two").toString();
        // The edit points SYSDIR at a second subfolder. The read-back follows at once, with no
        // wait for a restart.
        assertEquals("success", TestPortal.post(DIRECTORIES + "/SYSDIR/edit", "physicalPath="
                + TestPortal.encode(other) + "&description=edited").getString("status"));
        JSONObject edited = TestPortal.get(DIRECTORIES + "/SYSDIR");
        assertEquals(other, edited.getString("physicalPath"));
        assertEquals("edited", edited.getString("description"));
    }
}
