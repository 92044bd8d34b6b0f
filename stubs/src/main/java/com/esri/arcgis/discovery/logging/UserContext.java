/*
 * Stand-in for the outside library's holder of the user that the current request runs for.
 */
package com.esri.arcgis.discovery.logging;

public class UserContext {

  private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

  public static void setUserName(String userName) {
    USER_NAME.set(userName);
  }

  public static String getUserName() {
    return USER_NAME.get();
  }
}
