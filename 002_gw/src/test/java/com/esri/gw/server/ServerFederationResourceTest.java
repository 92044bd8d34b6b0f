/*
 * Runs on the shared site. Federation attempts fail before any server is reached, so the server
 * list is checked empty before and after, and unknown ids answer 404 for every operation.
 */
package com.esri.gw.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Federated servers under /federation/servers, through the running program. No call
 * reaches a server (the HTTP client's protocol name is blank), so none gets registered.
 */
class ServerFederationResourceTest {

    private static final String SERVERS = "/portaladmin/federation/servers";

    @BeforeAll
    static void start() throws Exception {
        TestPortal.startWithSite();
    }

    @Test
    void listFederateAndValidateAll() throws Exception {
        // The server list sits under a blank key in the answer.
        assertTrue(TestPortal.get(SERVERS).getJSONArray("").isEmpty());

        String server = TestPortal.encode("https://fed-gis.example.com/server");
        JSONObject federated = TestPortal.post(SERVERS + "/federate",
                "url=" + server + "&adminUrl=" + server + "&username=fed&password=fed");
        // The failure comes back as a JSON answer with code 500.
        assertEquals(500, federated.getInt("code"));
        // the HTTP client asks for an SSL context under its blank protocol name
        assertTrue(federated.getJSONArray("messages").getString(0).contains("SSLContext"));

        // The list is still empty, since the failed call registered nothing, and validate has no
        // server to check.
        assertTrue(TestPortal.get(SERVERS).getJSONArray("").isEmpty());
        assertTrue(TestPortal.get(SERVERS + "/validate").getJSONArray("servers").isEmpty());
    }

    @Test
    void unknownIdAnswersNotFound() throws Exception {
        String id = SERVERS + "/fed-no-such-id";
        assertEquals(404, TestPortal.get(id).getInt("code"));
        assertEquals(404, TestPortal.get(id + "/validate").getInt("code"));
        // A complete update form does not change the 404 for an unknown id.
        assertEquals(404, TestPortal.post(id + "/update", "isHosted=true&serverRole=FEDERATED_SERVER").getInt("code"));
        assertEquals(404, TestPortal.post(id + "/unfederate", "").getInt("code"));
    }
}
