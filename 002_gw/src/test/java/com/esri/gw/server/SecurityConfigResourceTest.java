/*
 * Runs on the shared site and checks /security/config by reading it, posting updates and identity
 * store tests, and reading it back; TestPortal's GET and POST helpers return each answer as JSON.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security configuration under /security/config, through the running program.
 */
class SecurityConfigResourceTest {

    private static final String CONFIG = "/portaladmin/security/config";
    /**
     * The built-in store as a form value, encoded once and reused for both the user and the group
     * store.
     */
    private static final String BUILTIN = TestPortal.encode("{\"type\":\"BUILTIN\"}");

    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
    }

    @Test
    void getAndUpdateThenPropertiesComeBack() throws Exception {
        // The site starts with the built-in user store.
        assertEquals("BUILTIN", TestPortal.get(CONFIG).getJSONObject("userStoreConfig").getString("type"));

        JSONObject updated = TestPortal.post(CONFIG + "/update",
                "securityConfig=" + TestPortal.encode("{\"securityTag\":\"sec-1\"}"));
        assertEquals("success", updated.getString("status"));
        assertEquals("sec-1", TestPortal.get(CONFIG).getJSONObject("properties").getString("securityTag"));

        // A malformed config answers the JSON error object with status error.
        JSONObject malformed = TestPortal.post(CONFIG + "/update", "securityConfig=" + TestPortal.encode("{bad"));
        assertEquals("error", malformed.getString("status"));
    }

    @Test
    void getFormsAnswerPostOnly() throws Exception {
        // A GET on any of the three update or test operations gets the same POST-only error.
        for (String operation : new String[] { "/update", "/updateIdentityStore", "/testIdentityStore" }) {
            JSONObject answer = TestPortal.get(CONFIG + operation);
            assertEquals("error", answer.getString("status"));
            assertEquals("This operation is supported only with POST.", answer.getJSONArray("messages").getString(0));
        }
    }

    @Test
    void updateAndTestIdentityStore() throws Exception {
        // Empty user and group stores are accepted by update.
        assertEquals("success", TestPortal.post(CONFIG + "/updateIdentityStore",
                "userStoreConfig=&groupStoreConfig=").getString("status"));
        // a given store is read under a blank key first, which it lacks
        assertEquals("error", TestPortal.post(CONFIG + "/updateIdentityStore",
                "userStoreConfig=" + BUILTIN + "&groupStoreConfig=" + BUILTIN).getString("status"));

        // Testing, unlike updating, accepts the built-in stores; only an unknown store type
        // answers an error.
        assertEquals("success", TestPortal.post(CONFIG + "/testIdentityStore",
                "userStoreConfig=&groupStoreConfig=").getString("status"));
        assertEquals("success", TestPortal.post(CONFIG + "/testIdentityStore",
                "userStoreConfig=" + BUILTIN + "&groupStoreConfig=" + BUILTIN).getString("status"));
        assertEquals("error", TestPortal.post(CONFIG + "/testIdentityStore",
                "userStoreConfig=" + TestPortal.encode("{\"type\":\"NOSUCHSTORE\"}")).getString("status"));
    }
}
