/*
 * Works out the gateway's public host name, HTTP and HTTPS ports and portal base host strings, and
 * exposes a few site-wide settings. init() first hands the trust manager to HttpUtil. On an
 * uninitialized site it builds everything from the local fully qualified host with ports
 * 7080/7443. Otherwise it reads the security config and the local port overrides, then takes host
 * data from a system property, else the first registered web adaptor, else the local host. Each
 * configure method overwrites hostname, both ports and both portal host strings, which the getters
 * only read afterwards. Fixed values come from a string table built once in the static
 * initializer.
 */
package com.esri.gw;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class PortalEnvironment implements GWEnvironment {
    public static final String DEFAULT_CONTEXT_NAME = "";
    /**
     * Filled by the static initializer and read by index for property keys, URL pieces and fixed
     * values, so reordering entries changes behavior across the class.
     */
    private static final String[] strings;

    /**
     * Used when the site is uninitialized and as fallbacks when system properties lack local port
     * overrides.
     */
    private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;
    private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;

    /**
     * Start at the standard 80/443 and are replaced by whichever configure method init() runs.
     */
    private int httpPort = 80;
    private int httpsPort = 443;

    /**
     * Host plus an optional non-standard port plus a context name. The proxy base URL getters wrap
     * these with fixed text, so the getters' results hold no real host until init() has run.
     */
    private String portalHostname = null;
    private String portalHttpsHostname = null;
    private String hostname = null;
    protected boolean serviceDirectoryDisabled = false;
    /**
     * Set only when the system property is present; the IPUtil fallback is not stored and is
     * looked up again on each call.
     */
    protected String portalLocalHostname = null;

    /**
     * Reused by getGatewayURL only when non-empty, so an empty lookup result is fetched again next
     * time.
     */
    private String gatewayUrl = null;
    private int localHTTPPort = DEFAULT_LOCAL_HTTP_PORT;
    private int localHTTPSPort = DEFAULT_LOCAL_HTTPS_PORT;
    /**
     * Passed to HttpUtil at the start of init(), so setTrustManager must be called before init()
     * to take effect there.
     */
    private GWTrustManager trustManager = null;

    /**
     * Stays null unless the security config names a role or setDefaultRole is called.
     */
    private GWUserRole defaultRole = null;

    private static final String[] excludedSystemUsers;

    public PortalEnvironment() {
    }

    /**
     * Any failure, including one logged by a configure method, surfaces as RuntimeException, and
     * fields assigned before the failure keep their new values.
     */
    @Override
    public void init() {
        try {
            HttpUtil.setTrustManager(trustManager);
            // An uninitialized site offers no security config or system properties, so only the
            // local host and default ports are used.
            if (!SiteManager.getInstance().isSiteInitialized()) {
                configureFromLocalHostname();
            } else {
                SiteSecurityManager sm = SiteManager.getInstance().getSiteSecurityManager();
                // Without a security manager the directory flag and default role keep their
                // current values.
                if( sm != null) {
                    try {
                        JSONObject sc = sm.getSecurityConfig().getProperties();
                        serviceDirectoryDisabled = sc.optBoolean(strings[9], false);
                        String defUserRole = sc.optString(strings[8], DEFAULT_CONTEXT_NAME);
                        try {
                            // An empty role string leaves defaultRole untouched; an exception from
                            // GWUserRole.fromString propagates and aborts init as
                            // RuntimeException.
                            if (defUserRole.length() > 0)
                                defaultRole = GWUserRole.fromString(defUserRole);
                        } catch (Exception e) {
                            throw e;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                SystemManager sysMgr = SiteManager.getInstance().getSystemManager();
                SystemProperties sysProperties = sysMgr.getSystemProperties();
                if(sysProperties != null) {
                    // These local ports are separate from httpPort/httpsPort;
                    // getPortalHttpsHostname uses them, and configureFromLocalHostname ignores
                    // them.
                    localHTTPPort = sysProperties.optInt(strings[7], DEFAULT_LOCAL_HTTP_PORT);
                    localHTTPSPort = sysProperties.optInt(strings[5], DEFAULT_LOCAL_HTTPS_PORT);
                }
                // The host data source is chosen in this order: system property, first web
                // adaptor, local host.
                if(sysProperties != null && sysProperties.has(strings[10])) {
                    configureFromWebContextUrl(sysProperties.getString(strings[6]));
                } else {
                    WebAdaptor[] webAdaptors = sysMgr.getAllWebAdaptors();
                    if(webAdaptors.length > 0) {
                        // Only the first adaptor in the returned array is used.
                        WebAdaptor defaultWebAdaptor = webAdaptors[0];
                        configureFromWebAdaptor(defaultWebAdaptor);
                    } else {
                        configureFromLocalHostname();
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the cache, then the system property, storing it, then falls back to the fully
     * qualified local host; any exception is rethrown as RuntimeException.
     */
    public String getLocalHostname() {
        try {
            if (portalLocalHostname != null) {
                return portalLocalHostname;
            } else {
                SystemProperties sysProperties = SiteManager.getInstance().getSystemManager().getSystemProperties();
                if( sysProperties != null && sysProperties.has(strings[0])) {
                    portalLocalHostname = sysProperties.getString(strings[1]);
                    return portalLocalHostname;
                }
                return IPUtil.getFQLocalHost();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    public String getPortalHostname() {
        return portalHostname;
    }

    public int getLocalHTTPPort() {
        return localHTTPPort;
    }

    public int getLocalHTTPSPort() {
        return localHTTPSPort;
    }

    @Override
    public String getProxyServerBaseUrl() {
        // Before init() portalHostname is null, and Java string concatenation inserts the text
        // "null" into the URL.
        return strings[19] + portalHostname + strings[20];
    }

    @Override
    public String getProxyServerBaseHttpsUrl() {
        return strings[13] + portalHttpsHostname + strings[12];
    }

    public int getHTTPPort() {
        return httpPort;
    }

    public int getHTTPSPort() {
        return httpsPort;
    }

    /**
     * When portalHostname contains the local HTTP port followed by strings[21], the result is
     * rebuilt with the local HTTPS port and strings[22]; otherwise portalHostname is returned as
     * is. Before init() getPortalHostname returns null, so indexOf throws NullPointerException.
     */
    public String getPortalHttpsHostname() {
        String httpUrl = getPortalHostname();
        String httpsUrl = httpUrl;
        if(httpUrl.indexOf(getLocalHTTPPort() + strings[21]) != -1) {
            // rebuild the hostname with the local HTTPS port
            httpsUrl = httpUrl.substring(0, httpUrl.indexOf(DEFAULT_CONTEXT_NAME));
            httpsUrl += DEFAULT_CONTEXT_NAME + getLocalHTTPSPort() + strings[22];
        }
        return httpsUrl;
    }

    public void setPortalHostname(String hostname) {
    }

    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {
    }

    public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {
    }

    public boolean isServiceDirectoryDisabled() {
        return serviceDirectoryDisabled;
    }

    @Override
    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }

    /**
     * Returns null when the site is uninitialized, properties are missing or any exception occurs;
     * the exception is only logged at debug level.
     */
    public String getGatewayURL() {
        try {
            if (gatewayUrl != null && !gatewayUrl.isEmpty())
                return gatewayUrl;
            SiteManager sm = SiteManager.getInstance();
            if (!sm.isSiteInitialized())
                return null;
            SystemManager systemManager = sm.getSystemManager();
            SystemProperties systemProperties = systemManager.getSystemProperties();
            if (systemProperties == null)
                return null;
            gatewayUrl = systemProperties.optString(strings[4]);
            return gatewayUrl;
        } catch (Exception e) {
            PortalLogger.debug(e);
            return null;
        }
    }

    /**
     * Always uses 7080/7443 for both public ports, not the localHTTPPort/localHTTPSPort overrides.
     */
    private void configureFromLocalHostname() {
        try {
            hostname = IPUtil.getFQLocalHost();
            httpPort = DEFAULT_LOCAL_HTTP_PORT;
            httpsPort = DEFAULT_LOCAL_HTTPS_PORT;

            portalHostname = hostname + DEFAULT_CONTEXT_NAME + httpPort + DEFAULT_CONTEXT_NAME + strings[17];
            portalHttpsHostname = hostname + DEFAULT_CONTEXT_NAME + httpsPort + DEFAULT_CONTEXT_NAME + strings[18];
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Trace: a protocol matching strings[14] with explicit port 7443 gives httpsPort 7443 and
     * httpPort 80, and with no port 443 and 80. Otherwise an explicit port goes to httpPort and
     * httpsPort stays 443.
     */
    private void configureFromWebContextUrl(String webContextUrl) {
        try {
            URL url = new URL(webContextUrl);
            if (url.getProtocol().equalsIgnoreCase(strings[14])) {
                if (url.getPort() == -1) {
                    httpsPort = 443;
                    httpPort = 80;
                } else {
                    httpsPort = url.getPort();
                    httpPort = 80;
                }
            } else {
                if (url.getPort() == -1) {
                    httpPort = 80;
                    httpsPort = 443;
                } else {
                    httpPort = url.getPort();
                    httpsPort = 443;
                }
            }

            hostname = url.getHost();
            String contextName = url.getPath();
            // An empty or null path is replaced by strings[15] before substring(1) drops the first
            // character.
            if (contextName == null || contextName.length() == 0)
                contextName = strings[15];
            contextName = contextName.substring(1);

            // Keeps the first path segment only: path /portal/home leaves portal/home, index is 6,
            // so contextName becomes portal. A leading '/' gives index 0 and nothing is cut.
            int index = contextName.indexOf('/');
            if (index > 0)
                contextName = contextName.substring(0, index);

            portalHostname = hostname;
            // Standard ports are left out: httpPort 80 gives host plus context name, while 8080
            // inserts 8080 between them.
            if (httpPort != 80)
                portalHostname = portalHostname + DEFAULT_CONTEXT_NAME + httpPort;
            portalHostname = portalHostname + DEFAULT_CONTEXT_NAME + contextName;

            portalHttpsHostname = hostname;
            if (httpsPort != 443)
                portalHttpsHostname = portalHttpsHostname + DEFAULT_CONTEXT_NAME + httpsPort;
            portalHttpsHostname = portalHttpsHostname + DEFAULT_CONTEXT_NAME + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same fields as configureFromWebContextUrl, but with an explicit URL port the
     * other protocol's port comes from the adaptor's getHttpPort/getHttpsPort. Example: matching
     * protocol with port 7443 gives httpsPort 7443 and httpPort from the adaptor.
     */
    private void configureFromWebAdaptor(WebAdaptor webAdaptor) {
        try {
            URL url = new URL(webAdaptor.getURL());
            if (url.getProtocol().equalsIgnoreCase(strings[11])) {
                httpsPort = url.getPort() == -1 ? 443 : url.getPort();
                httpPort = 80;
                if (url.getPort() != -1)
                    httpPort = webAdaptor.getHttpPort();
            } else {
                httpPort = url.getPort() == -1 ? 80 : url.getPort();
                httpsPort = 443;
                if (url.getPort() != -1)
                    httpsPort = webAdaptor.getHttpsPort();
            }

            hostname = url.getHost();
            // An empty URL path makes substring(1) throw, which is logged as SEVERE and rethrown.
            String contextName = url.getPath().substring(1);
            int index = contextName.indexOf('/');
            if (index > 0)
                contextName = contextName.substring(0, index);

            portalHostname = hostname;
            if (httpPort != 80)
                portalHostname = portalHostname + DEFAULT_CONTEXT_NAME + httpPort;
            portalHostname = portalHostname + DEFAULT_CONTEXT_NAME + contextName;

            portalHttpsHostname = hostname;
            if (httpsPort != 443)
                portalHttpsHostname = portalHttpsHostname + DEFAULT_CONTEXT_NAME + httpsPort;
            portalHttpsHostname = portalHttpsHostname + DEFAULT_CONTEXT_NAME + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for an uninitialized site, missing properties or any exception, without
     * logging.
     */
    public String getSystemProperty(String propName) {
        try {
            SiteManager sm = SiteManager.getInstance();
            if (!sm.isSiteInitialized())
                return null;
            SystemManager systemManager = sm.getSystemManager();
            SystemProperties systemProperties = systemManager.getSystemProperties();

            if (systemProperties == null)
                return null;

            return systemProperties.optString(propName);
        } catch (Exception e) {
            return null;
        }
    }

    public String getKeyStorePath() {
        // The keystore is SSLManager's default keystore file name inside PathFinder's SSL
        // directory.
        return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
    }

    public String getKeyStorePassword() {
        // Fixed value from the static table, not read from site configuration.
        return strings[2];
    }

    public String getSAMLCertAlias() {
        return strings[3];
    }


    public GWTrustManager getTrustManager() {
        return trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public GWUserRole getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(GWUserRole defaultRole) {
        this.defaultRole = defaultRole;
    }

    public String getDefaultAccountId() {
        return strings[16];
    }

    public List<String> getExcludedSystemUsers() {
        // Arrays.asList gives a fixed-size view over the shared static array, so add or remove
        // throws UnsupportedOperationException and set changes the array for every caller.
        return Arrays.asList(excludedSystemUsers);
    }

    private static final String unusedString;
    static {
        unusedString = decode("");
        // Runs once at class load; the table needs at least 23 entries because indexes up to 22
        // are read.
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("")
        };
        excludedSystemUsers = new String[] {
                decode(""), decode("")
        };
    }

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with the key for its position modulo 5, for example position 7
        // uses case 2, and applying decode twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        // Interning makes equal decoded constants share one canonical instance.
        return new String(chars).intern();
    }

}
