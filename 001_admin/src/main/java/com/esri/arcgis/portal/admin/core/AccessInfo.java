/*
 * Carries the token and referer sent with requests to a server. Each setter returns the same
 * instance so both can be set in one chained expression, and either value stays null until it is
 * set.
 */
package com.esri.arcgis.portal.admin.core;

/**
 * The token and referer that requests to a server carry.
 */
public class AccessInfo {

  private String referer;
  private String token;

  public AccessInfo setReferer(String referer) {
    this.referer = referer;
    return this;
  }

  public AccessInfo setToken(String token) {
    this.token = token;
    return this;
  }

  public String getReferer() {
    return referer;
  }

  public String getToken() {
    return token;
  }
}
