/*
 * Supplies the gateway's host name and its HTTP and HTTPS proxy base URLs, with init to set them
 * up and a switch for the service directory.
 */
package com.esri.gw;

/**
 * The gateway's view of where it runs: host name and the base URLs of its proxy.
 */
public interface GWEnvironment {

    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
