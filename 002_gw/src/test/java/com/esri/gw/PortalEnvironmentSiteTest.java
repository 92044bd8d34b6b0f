package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.gw.server.TestPortal;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * Job 57: with a site and no web context URL among the system properties, PortalEnvironment.init
 * takes its host and ports from the first registered web adaptor.
 */
class PortalEnvironmentSiteTest {

    @Test
    void initWithSiteUsesTheFirstRegisteredWebAdaptor() throws Exception {
        TestPortal.startWithSite();
        SystemManager systemManager = SiteManager.getInstance().getSystemManager();
        WebAdaptor webAdaptor = new WebAdaptor("http://web.example.com:8080/portal", "web", "127.0.0.1");
        webAdaptor.setHttpsPort(8443);
        systemManager.registerWebAdaptor(webAdaptor, false);
        try {
            PortalEnvironment environment = new PortalEnvironment();
            environment.init();
            URL first = new URL(systemManager.getAllWebAdaptors()[0].getURL());
            assertEquals(first.getHost(), environment.getHostname());
            assertEquals(first.getPort() == -1 ? 80 : first.getPort(), environment.getHTTPPort());
        } finally {
            systemManager.unregisterWebAdaptor(webAdaptor.getId());
        }
    }
}
