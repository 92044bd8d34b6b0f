/*
 * Stand-in for the outside licence library. There is no licence here: every check refuses.
 */
package com.esri.license;

public class License {

  public enum EsriApplication {
    esriArcGISPortal
  }

  public enum EsriFeatureCode {
    esriPortalStandard
  }

  public enum esriLicenseStatus {
    licenseStatusSuccess, licenseStatusNotLicensed
  }

  public License(String path, EsriApplication application, int version) {
  }

  public esriLicenseStatus canIRun(EsriFeatureCode feature) {
    return esriLicenseStatus.licenseStatusNotLicensed;
  }

  public String getExpirationDate(EsriFeatureCode feature) {
    throw new IllegalStateException("Not licensed.");
  }
}
