/*
 * Stand-in for the sharing core's trust manager for outgoing HTTPS calls: those trust what the
 * JVM's default trust store trusts, so init() has nothing to reload.
 */
package com.esri.gw.security;

public class GWTrustManager {

  public void init() {
  }
}
