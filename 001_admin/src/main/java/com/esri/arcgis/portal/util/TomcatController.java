/*
 * Holds a static restart action that the web server registers, and runs it on a daemon thread
 * after a delay given in milliseconds.
 */
package com.esri.arcgis.portal.util;

/**
 * Restarts the web server. The program that runs the web server hands its restart in; with no
 * web server running, nothing happens.
 */
public class TomcatController {

  private static volatile Runnable restartAction;

  public static void setRestartAction(Runnable action) {
    restartAction = action;
  }

  // Restarts the web server after the delay, away from the request that asks for it
  public void stopServerAynchronously(long delay) {
    // Read once into a local, so a concurrent clear cannot leave the thread running null; an
    // interrupt during the wait skips the restart.
    final Runnable action = restartAction;
    if (action == null) {
      return;
    }
    Thread thread = new Thread(() -> {
      try {
        Thread.sleep(delay);
        action.run();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }, "web-server-restart");
    thread.setDaemon(true);
    thread.start();
  }
}
