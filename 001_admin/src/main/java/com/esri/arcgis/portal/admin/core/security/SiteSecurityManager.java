/*
 * Reads and writes the site's security, identity-store and token settings in the config store that
 * SiteManager provides, looking the store up afresh on each call. It also owns the OAuth apps
 * manager. The plain update methods only delegate to their Local forms.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;

/**
 * The site's security configuration, identity stores, tokens and OAuth apps.
 */
public class SiteSecurityManager {

  private final OAuthAppsManager oAuthAppsManager = new OAuthAppsManager();

  public SecurityConfig getSecurityConfig() {
    return store().getSecurityConfig();
  }

  public void updateSecurityConfig(SecurityConfig securityConfig) {
    updateSecurityConfigLocal(securityConfig);
  }

  public void updateSecurityConfigLocal(SecurityConfig securityConfig) {
    store().putSecurityConfig(securityConfig);
  }

  public void updateIdentityStore(IdentityStoreConfig userStore, IdentityStoreConfig groupStore) {
    updateIdentityStoreLocal(userStore, groupStore);
  }

  public void updateIdentityStoreLocal(IdentityStoreConfig userStore, IdentityStoreConfig groupStore) {
    // When no security configuration is stored yet, a new one with built-in stores is started.
    // Otherwise only the stores change and the existing properties are kept.
    SecurityConfig securityConfig = getSecurityConfig();
    if (securityConfig == null) {
      securityConfig = new SecurityConfig(null, null);
    }
    securityConfig.setIdentityStores(userStore, groupStore);
    updateSecurityConfigLocal(securityConfig);
  }

  // The built-in store lives in the config store, so it answers while the config store does
  public void testIdentityStore(IdentityStoreConfig groupStore, IdentityStoreConfig userStore) {
    // The argument order is group then user. A null store is allowed, and any type other than the
    // built-in one is rejected.
    for (IdentityStoreConfig config : new IdentityStoreConfig[] { groupStore, userStore }) {
      if (config != null && config.getType() != IdentityStoreType.BUILTIN) {
        throw new PortalException("Unsupported identity store type: " + config.getType());
      }
    }
    // The test then reads this machine's record from the config store, so an unreachable store
    // fails the test through whatever that call throws.
    store().getPortalMachine(SiteManager.getInstance().getPortalMachineManager().getMachineName());
  }

  public void updateTokenConfigurationLocal(TokenConfig tokenConfig) {
    store().putTokenConfig(tokenConfig);
  }

  public OAuthAppsManager getOAuthAppsManager() {
    return oAuthAppsManager;
  }

  private static ConfigStore store() {
    return SiteManager.getInstance().getConfigStore();
  }
}
