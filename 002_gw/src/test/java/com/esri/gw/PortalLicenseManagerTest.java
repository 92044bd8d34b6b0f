package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.PortalLogger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 58: the licence check, account checks, key look-ups and the entitlements task.
 */
class PortalLicenseManagerTest {

    private PortalLicenseManager manager;

    @BeforeEach
    void setUp() {
        TestHome.use();
        manager = new PortalLicenseManager();
        manager.setDatabase(new GWDatabase());
        manager.setContent(new GWContent());
    }

    @Test
    void licenceAccountsKeysAndEntitlementsTask() throws Exception {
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

        Logger log = Logger.getLogger(PortalLogger.class.getName());
        Thread testThread = Thread.currentThread();
        List<Level> levels = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (Thread.currentThread() == testThread)
                    levels.add(record.getLevel());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Level oldLevel = log.getLevel();
        log.setLevel(Level.ALL);
        log.addHandler(handler);
        try {
            task.run();
        } finally {
            log.removeHandler(handler);
            log.setLevel(oldLevel);
        }
        // the task starts, finds no site and stops: two debug records and no failure
        assertEquals(List.of(Level.FINE, Level.FINE), levels);
    }
}
