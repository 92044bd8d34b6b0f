package com.esri.gw;

/**
 * Checks the licence and applies the scheduled entitlements.
 */
public interface GWLicenseManager {

    void init();
}
