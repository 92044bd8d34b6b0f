/*
 * Wires the gateway managers once in init, then routes every GET or POST either to the cache
 * manager or to a 404. One trust manager is shared by the environment and the cache manager, and
 * one GWContent by the cache and licence managers. Only the cache manager is kept after init; the
 * environment and licence manager carry on solely through what their own init does.
 */
package com.esri.gw.server;

import com.esri.gw.GWCacheManager;
import com.esri.gw.GWRequest;
import com.esri.gw.PortalCacheManager;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.PortalLicenseManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The sharing endpoint: sets up the gateway's environment, cache and licence managers with
 * their collaborators and answers rest/clearCache. Every other path is not found.
 */
public class SharingServlet extends HttpServlet {

    private static final String CLEAR_CACHE_PATH = "/rest/clearCache";

    private GWCacheManager cacheManager;

    @Override
    public void init() throws ServletException {
        GWTrustManager trustManager = new GWTrustManager();
        GWContent content = new GWContent();

        PortalEnvironment environment = new PortalEnvironment();
        environment.setTrustManager(trustManager);

        PortalCacheManager portalCacheManager = new PortalCacheManager();
        portalCacheManager.setEnvironment(environment);
        portalCacheManager.setGwInfo(new GWInfo());
        portalCacheManager.setAccounts(new GWAccounts());
        portalCacheManager.setContent(content);
        portalCacheManager.setTrustManager(trustManager);
        portalCacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
        portalCacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
        portalCacheManager.setCache(new MemoryCache());
        cacheManager = portalCacheManager;

        PortalLicenseManager licenseManager = new PortalLicenseManager();
        licenseManager.setDatabase(new GWDatabase());
        licenseManager.setContent(content);

        // An environment failure is logged, with the trace at debug and the message at SEVERE, and
        // the servlet still comes up; licenseManager.init runs afterward uncaught, so its failure
        // fails the servlet's init.
        try {
            environment.init();
        } catch (RuntimeException e) {
            PortalLogger.debug(e);
            PortalLogger.log(Level.SEVERE, "The gateway environment could not be set up: " + e.getLocalizedMessage());
        }
        licenseManager.init();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Path info must equal /rest/clearCache exactly, so a request to /sharing itself (null
        // path info), a trailing slash or different letter case all get 404.
        if (CLEAR_CACHE_PATH.equals(request.getPathInfo()))
            cacheManager.clearCache(request, response, new GWRequest(request));
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
