/*
 * Runs PortalEnvironment.init with only portal.home set, then compares its host with the machine's
 * fully qualified local name and its ports with 7080 and 7443.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.util.IPUtil;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * With no site, PortalEnvironment.init takes the local host name and the default ports.
 * Tagged no-site: it runs in a JVM of its own, where no other test has created a site.
 */
@Tag("no-site")
class PortalEnvironmentTest {

    @Test
    void initWithoutSiteUsesLocalHostNameAndDefaultPorts() throws Exception {
        // Points portal.home at the shared test folder, which is the only setup made before init.
        TestHome.use();
        PortalEnvironment environment = new PortalEnvironment();
        environment.init();

        String host = IPUtil.getFQLocalHost();
        assertEquals(host, environment.getHostname());
        assertEquals(7080, environment.getHTTPPort());
        assertEquals(7443, environment.getHTTPSPort());
        // the given code joins host, port and context with blank separators
        assertEquals(host + "7080", environment.getPortalHostname());
    }
}
