/*
 * Drives a PortalLicenseManager, given a fresh database and content, against the shared site in
 * one ordered test. Each step changes the site's store (system properties, entitlements, licence
 * manager information) and removes what later steps or other tests would otherwise see.
 */
package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.server.TestPortal;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The licence check, account checks without a licence, key look-ups and the
 * entitlements task, on the tests' site.
 */
class PortalLicenseManagerTest {

    @Test
    void licenceAccountsKeysAndEntitlementsTask() throws Exception {
        TestPortal.startWithSite();
        SystemManager systemManager = SiteManager.getInstance().getSystemManager();
        PortalLicenseManager manager = new PortalLicenseManager();
        manager.setDatabase(new GWDatabase());
        manager.setContent(new GWContent());

        // the licence check reads a system property under a blank name, which the JVM refuses
        RuntimeException e = assertThrows(RuntimeException.class, manager::isLicenseValid);
        // The cause is checked as well as the type, so the test fails if the licence check throws
        // for any other reason.
        assertInstanceOf(IllegalArgumentException.class, e.getCause());

        // One account admin and one account user: without a licence, only the admin role is let
        // through.
        GWUser admin = new GWUser("admin", "Admin User", "admin@example.com", GWUserRole.account_admin);
        GWUser member = new GWUser("member", "Member", "member@example.com", GWUserRole.account_user);
        // without a licence no member passes, also once a configuration overwrites the shared item
        // and an unsigned entitlements item names users
        for (int update = 0; update < 2; update++) {
            assertTrue(manager.canCreateNewAccount(admin));
            assertTrue(manager.canAccountLogin(admin));
            assertFalse(manager.canCreateNewAccount(member));
            assertFalse(manager.canAccountLogin(member));
            systemManager.updateSystemPropertiesLocal(new SystemProperties("{}"));
            systemManager.putEntitlements("users", List.of(new JSONObject("{\"maxUsers\":5}")));
        }
        // Removes the users entitlement that the loop stored, so the later steps and other tests
        // start without it.
        SiteManager.getInstance().getConfigStore().removeOrgEntilements("users");

        // the licence manager information is what updateLicenseManager stored
        systemManager.updateLicenseManagerLocal(LicenseManagerInfo.fromJSONString("{\"hostname\":\"lm.example.com\"}"));
        assertEquals("lm.example.com", manager.getLicenseManagerInfo().getString("hostname"));

        // no entitlements key ships
        assertNull(manager.getPublicKeyForEntitlementsSignatureVerification(""));

        // a scheduled entitlement that is due: the task runs and logs its failure
        JSONObject due = new JSONObject();
        // Nests the current time under blank keys, so the entry is already due when the task runs.
        due.put("", new JSONObject().put("", System.currentTimeMillis()));
        systemManager.putEntitlements(null, List.of(due));
        // The task is a nested class that cannot be reached directly, so it is built through
        // reflection; its only constructor argument is the enclosing manager.
        Constructor<?> task = Class.forName(PortalLicenseManager.class.getName() + "$EntitlementsTask")
                .getDeclaredConstructor(PortalLicenseManager.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(manager)).run();
        // Removed before the log is read, so the due entry does not stay in the store if the
        // assertion fails.
        SiteManager.getInstance().getConfigStore().removeOrgEntilements(SystemManager.ENTITLEMENTS_ITEM);
        // run returns without throwing, so the failure is looked for in the log file in the
        // configured log directory.
        String log = Files.readString(new File(LoggerFactory.getLogConfig().getLogDir(), Logger.LOG_FILE).toPath());
        assertTrue(log.contains("Failed to apply the scheduled entitlements"), log);
    }
}
