/*
 * Builds and runs an embedded Tomcat with a Jersey application for the admin REST resources and a
 * SharingServlet, then registers its own restart with TomcatController. start, stop and restart
 * are static and synchronized, so they run one at a time, and the tomcat field names either the
 * running server or null. main starts the server once, then blocks its thread forever on a latch
 * that is never counted down.
 */
package com.esri.gw.server;

import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.HttpExceptionMapper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Runs the web server: the admin API at /portaladmin and the sharing endpoint at /sharing, over
 * HTTP, and over HTTPS once the SSL key store exists. A restart that the admin API asks for
 * stops the server and starts it again in this process, reading the configuration anew.
 */
public class PortalServer {

    private static Tomcat tomcat;

    public static void main(String[] args) throws Exception {
        start();
        new CountDownLatch(1).await();
    }

    public static synchronized void start() throws Exception {
        Tomcat server = new Tomcat();
        // Tomcat's working files go under the work directory in the home folder.
        server.setBaseDir(new File(PathFinder.getHomeDir(), "work").getPath());
        Connector http = new Connector();
        http.setPort(AdminProperties.getInt("portal.http.port"));
        server.setConnector(http);
        File keyStore = SSLManager.getKeyStoreFile();
        // The HTTPS connector is added only when the key store file exists at start time, so a key
        // store created later takes effect after a restart.
        if (keyStore.isFile()) {
            server.getService().addConnector(httpsConnector(keyStore));
        }
        Context admin = server.addContext("/portaladmin", null);
        Tomcat.addServlet(admin, "admin", new ServletContainer(
                new ResourceConfig().packages("com.esri.arcgis.portal.admin.rest").register(HttpExceptionMapper.class)));
        admin.addServletMappingDecoded("/*", "admin");
        Context sharing = server.addContext("/sharing", null);
        Tomcat.addServlet(sharing, "sharing", new SharingServlet());
        sharing.addServletMappingDecoded("/*", "sharing");
        // The log manager is initialised before the server accepts any request.
        SiteManager.getInstance().getLogManager().init();
        server.start();
        tomcat = server;
        // Registered only after a successful start, so a restart requested earlier does nothing.
        TomcatController.setRestartAction(PortalServer::restart);
    }

    public static synchronized void stop() throws Exception {
        if (tomcat != null) {
            // Cleared first, so no new restart can be scheduled against a server that is being
            // torn down.
            TomcatController.setRestartAction(null);
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
    }

    // Runs on the thread of the request that asked for it, whose class loader is the stopped web
    // application's: the new server loads with this program's own
    private static synchronized void restart() {
        try {
            // If start fails after stop, the exception is only printed, and the server stays down
            // with tomcat null and no restart action registered.
            Thread.currentThread().setContextClassLoader(PortalServer.class.getClassLoader());
            stop();
            start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // HTTPS with the key store's web server certificate: the configured alias where the key
    // store holds it, else the key store's first key
    private static Connector httpsConnector(File keyStore) {
        Connector https = new Connector();
        https.setPort(AdminProperties.getInt("portal.https.port"));
        https.setSecure(true);
        https.setScheme("https");
        https.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig,
                SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(keyStore.getAbsolutePath());
        // The key store is read as PKCS12 with SSLManager's fixed password.
        certificate.setCertificateKeystorePassword(SSLManager.KEYSTORE_PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        // Before the site is initialised, no alias is set on the certificate.
        if (SiteManager.getInstance().isSiteInitialized()) {
            certificate.setCertificateKeyAlias(SiteManager.getInstance().getSSLManager().getWebServerCertificateAlias());
        }
        sslHostConfig.addCertificate(certificate);
        https.addSslHostConfig(sslHostConfig);
        return https;
    }
}
