/*
 * Runs the portal admin site endpoints against one running program that all the server test
 * classes share. The program is started, with a site, once before the tests. The tests change that
 * shared state and put it back: the health-check test moves the config store folder aside and
 * always moves it back in a finally block, and the import test registers and unregisters its own
 * web adaptor. The delete test ends by creating a site again, so tests after it still find one.
 * exportSite writes an export whose file the health-check test reads and the import test hands
 * back to importSite.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.TestHome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The site root, its creation, deletion, export, import and health check on the
 * running program.
 */
class SiteResourceTest {

    /**
     * BeforeAll runs this static method once before the class's tests. startWithSite starts the
     * program only on its first call in the JVM. It creates a site only when the health check does
     * not answer success, so it does no harm if another test class has already started the
     * program.
     */
    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
    }

    // Writes the site's export into a fresh folder and answers its path
    private static Path exportSite() throws Exception {
        // A new folder for each call keeps the exports of different tests apart, so the parent
        // check below has exactly one expected folder.
        Path location = Files.createTempDirectory(TestHome.use(), "export");
        // The folder path goes inside a form body, so it is URL-encoded; temp paths can hold
        // separators and other reserved characters.
        JSONObject exported = TestPortal.post("/portaladmin/exportSite", "location=" + TestPortal.encode(location.toString()));
        assertEquals("success", exported.getString("status"));
        Path file = Paths.get(exported.getString(""));
        // The expected folder is compared as a real path, with symbolic links resolved, so the
        // assertion requires the answered file's parent to be a real path too.
        assertEquals(location.toRealPath(), file.getParent());
        return file;
    }

    @Test
    void createNewSiteIsRefusedOnceSiteExistsAndForNamedUser() throws Exception {
        // startWithSite already made a site, so the form's first message must be the refusal for
        // an existing site.
        JSONObject form = TestPortal.get("/portaladmin/createNewSite");
        assertEquals("A site is already configured on this machine.", form.getJSONArray("messages").getString(0));

        // the blank user name pattern refuses the name before the existing site is looked at
        JSONObject named = TestPortal.post("/portaladmin/createNewSite", "username=siteadmin&password=");
        assertEquals("error", named.getString("status"));
        assertEquals("", named.getJSONArray("messages").getString(0));
    }

    @Test
    void healthCheckFailsWhileConfigStoreIsGone() throws Exception {
        assertEquals("success", TestPortal.get("/portaladmin/healthCheck").getString("status"));
        // The export file is read as JSON to get the path of the folder that the test moves away
        // below.
        Path store = Paths.get(new JSONObject(Files.readString(exportSite())).getJSONObject("connection").getString(""));
        // The sibling keeps the same parent, so the move is a rename. For example, a folder named
        // store becomes store-away next to it.
        Path away = store.resolveSibling(store.getFileName() + "-away");
        // Moving the folder instead of deleting it lets the finally block restore it unchanged for
        // the tests that run later against the same program.
        Files.move(store, away);
        try {
            assertEquals("error", TestPortal.get("/portaladmin/healthCheck").getString("status"));
            // While the store is missing, the root answer carries code 503 in its JSON body. send
            // parses the body and never looks at the HTTP status.
            assertEquals(503, TestPortal.get("/portaladmin/").getInt("code"));
        } finally {
            // This runs even when an assertion above fails. Without it, every later test against
            // the shared program would find no config store.
            Files.move(away, store);
        }
    }

    @Test
    void importSiteRestoresWebAdaptorUnregisteredAfterExport() throws Exception {
        String url = "https://site-wa.example.com/web";
        assertEquals("success", TestPortal.post("/portaladmin/system/webadaptors/register", "webAdaptorURL="
                + TestPortal.encode(url) + "&machineName=site-wa&machineIP=10.1.2.3&httpPort=80&httpsPort=443")
                .getString("status"));
        // The id is taken before the export, so the exported file holds this adaptor.
        String id = webAdaptorId(url);
        Path file = exportSite();
        // The adaptor is unregistered only after the export, so the import is the only way it can
        // come back.
        assertEquals("success", TestPortal.post("/portaladmin/system/webadaptors/" + id + "/unregister", "")
                .getString("status"));
        assertEquals(null, webAdaptorId(url));

        assertEquals("success", TestPortal.post("/portaladmin/importSite", "location="
                + TestPortal.encode(file.toString())).getString("status"));
        // The import answers before the restart, so the test waits. awaitRestart sleeps the delay
        // plus 1.5 s and then polls the root for up to 60 s.
        TestPortal.awaitRestart(20000L);
        // Matching the old id, not just the URL, shows the import restored the saved entry rather
        // than registering a new one.
        assertEquals(id, webAdaptorId(url));
    }

    private static String webAdaptorId(String url) throws Exception {
        // Scans the list in order and returns the id of the first entry whose url matches. The
        // cast and getString("url") throw if an entry is not an object or has no url.
        for (Object item : TestPortal.get("/portaladmin/system/webadaptors").getJSONArray("")) {
            if (url.equals(((JSONObject) item).getString("url"))) {
                return ((JSONObject) item).getString("id");
            }
        }
        // Null means no entry has the URL, which is how the test checks the unregister took
        // effect.
        return null;
    }

    @Test
    void deleteSiteLeavesNoSiteUntilOneIsCreated() throws Exception {
        assertEquals("success", TestPortal.post("/portaladmin/deleteSite", "").getString("status"));
        JSONObject root = TestPortal.get("/portaladmin/");
        assertEquals("site not initialized", root.getJSONArray("messages").getString(0));
        assertEquals("error", TestPortal.get("/portaladmin/healthCheck").getString("status"));
        // A second delete with no site gives the same not-initialized message, not success.
        assertEquals("site not initialized", TestPortal.post("/portaladmin/deleteSite", "")
                .getJSONArray("messages").getString(0));

        // The health check now reports an error, so startWithSite creates a site again. Its
        // start() does nothing because the port is already set.
        TestPortal.startWithSite();
        root = TestPortal.get("/portaladmin/");
        // The error answers checked above all carry a status key. A root answer without one is the
        // normal answer of a configured site.
        assertFalse(root.has("status"));
        assertTrue(root.getString("").length() > 0);
    }
}
