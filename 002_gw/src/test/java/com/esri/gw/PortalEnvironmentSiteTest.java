/*
 * Runs on the shared site started by TestPortal and checks PortalEnvironment.init twice. First it
 * empties the adaptor list, registers one adaptor and checks init against it. Then it stores a
 * context URL in the system properties and checks init again.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.gw.server.TestPortal;

import org.junit.jupiter.api.Test;

/**
 * With a site, PortalEnvironment.init takes its host and ports from the web context URL
 * among the system properties (read under its hidden, blank name), else from the first
 * registered web adaptor.
 */
class PortalEnvironmentSiteTest {

    @Test
    void initWithSiteUsesTheWebContextUrlElseTheFirstWebAdaptor() throws Exception {
        TestPortal.startWithSite();
        SystemManager systemManager = SiteManager.getInstance().getSystemManager();
        // Every adaptor that other tests registered is removed, so the one registered below is the
        // first and only adaptor that init can fall back to.
        for (WebAdaptor registered : systemManager.getAllWebAdaptors()) {
            systemManager.unregisterWebAdaptor(registered.getId());
        }
        WebAdaptor webAdaptor = new WebAdaptor("http://web.example.com:8080/portal", "web", "127.0.0.1");
        webAdaptor.setHttpsPort(8443);
        systemManager.registerWebAdaptor(webAdaptor, false);
        try {
            PortalEnvironment environment = new PortalEnvironment();
            environment.init();
            assertEquals("web.example.com", environment.getHostname());
            assertEquals(8080, environment.getHTTPPort());
            assertEquals(8443, environment.getHTTPSPort());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the adaptor behind
            // for the second half or for other tests on the same site.
            systemManager.unregisterWebAdaptor(webAdaptor.getId());
        }

        // No adaptor is registered now, so the host and the HTTP port can only come from this
        // context URL; the HTTPS port is not checked in this half.
        systemManager.updateSystemPropertiesLocal(new SystemProperties("{\"\":\"http://context.example.com:8081/gis\"}"));
        PortalEnvironment environment = new PortalEnvironment();
        environment.init();
        assertEquals("context.example.com", environment.getHostname());
        assertEquals(8081, environment.getHTTPPort());
    }
}
