/*
 * Stops an external index service by reading its process id from index.pid, asking that process to
 * end and deleting the file.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Controls the index service, another program, through the process id it writes into its folder.
 */
public class IndexServiceUtil {

  public static final String PID_FILE = "index.pid";

  // Stops the index service that runs from the folder; with none running there is nothing to stop
  public static void stopServer(String indexServiceDir) throws IOException {
    File pidFile = new File(indexServiceDir, PID_FILE);
    if (!pidFile.isFile()) {
      return;
    }
    // Text that is not a number after trimming throws NumberFormatException before anything is
    // stopped or deleted; destroy does not wait for the process to end.
    long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
    Files.delete(pidFile.toPath());
  }
}
