/*
 * Stand-in for the sharing core's trust manager for outgoing HTTPS calls: it trusts what the
 * JVM's default trust store trusts; init() reloads that store.
 */
package com.esri.gw.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class GWTrustManager {

  private volatile TrustManager[] trustManagers;

  public void init() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      trustManagers = factory.getTrustManagers();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
