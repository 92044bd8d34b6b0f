/*
 * Creates one temporary folder under target on first use and sets portal.home to it; later calls
 * return the same path.
 */
package com.esri.gw;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Points the portal.home setting at one fresh folder under target for the whole test run.
 */
public final class TestHome {

    private static Path home;

    private TestHome() {
    }

    /**
     * Synchronized so that tests on parallel threads cannot create two folders and set portal.home
     * twice.
     */
    public static synchronized Path use() {
        if (home == null) {
            try {
                Path target = Files.createDirectories(Paths.get("target"));
                home = Files.createTempDirectory(target, "test-home").toAbsolutePath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The property is set only when the folder is created, so a portal.home changed
            // elsewhere afterwards is not reset by later calls.
            System.setProperty("portal.home", home.toString());
        }
        return home;
    }
}
