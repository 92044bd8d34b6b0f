package com.esri.gw;

/**
 * The type of the gateway's licence manager.
 */
public interface GWLicenseManager {
}
