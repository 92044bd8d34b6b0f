package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 58: the licence check, account checks, key look-ups and the entitlements task.
 */
class PortalLicenseManagerTest {

    @Test
    void licenceAccountsKeysAndEntitlementsTask() throws Exception {
        TestHome.use();
        PortalLicenseManager manager = new PortalLicenseManager();
        manager.setDatabase(new GWDatabase());
        manager.setContent(new GWContent());

        // the licence check reads a system property under a blank name, which the JVM refuses
        RuntimeException e = assertThrows(RuntimeException.class, manager::isLicenseValid);
        assertInstanceOf(IllegalArgumentException.class, e.getCause());

        GWUser admin = new GWUser("admin", "Admin User", "admin@example.com", GWUserRole.account_admin);
        assertTrue(manager.canCreateNewAccount(admin));
        assertTrue(manager.canAccountLogin(admin));

        // no entitlements key ships
        assertNull(manager.getPublicKeyForEntitlementsSignatureVerification(""));

        Class<?> taskClass = Class.forName(PortalLicenseManager.class.getName() + "$EntitlementsTask");
        Constructor<?> constructor = taskClass.getDeclaredConstructor(PortalLicenseManager.class);
        constructor.setAccessible(true);
        Runnable task = (Runnable) constructor.newInstance(manager);

        // run it with debug records written to a log folder of its own
        LogConfig oldConfig = LoggerFactory.getLogConfig();
        LogConfig config = new LogConfig();
        config.setLogDir(Files.createTempDirectory(TestHome.use(), "task-logs").toString());
        config.setLogLevel(Level.DEBUG);
        LoggerFactory.setLogConfig(config);
        try {
            task.run();
        } finally {
            LoggerFactory.setLogConfig(oldConfig);
        }
        // the task starts, finds no site and stops: debug records only, no failure
        List<String> types = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(config.getLogDir(), Logger.LOG_FILE)))
            types.add(new JSONObject(line).getString("type"));
        assertFalse(types.isEmpty());
        assertTrue(types.stream().allMatch("DEBUG"::equals), types.toString());
    }
}
