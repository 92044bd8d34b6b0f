/*
 * Stand-in for the outside library's JDBC URL helper.
 */
package com.esri.arcgis.discovery.admin.security.util;

import java.util.ArrayList;
import java.util.List;

public class Util {

  // Splits a JDBC URL that names several servers ("jdbc:x://a:1,b:2/db") into one URL a server
  public static List<String> splitJDBCUrlsIntoServers(String url) {
    List<String> urls = new ArrayList<String>();
    int hostsStart = url.indexOf("//");
    if (hostsStart < 0) {
      urls.add(url);
      return urls;
    }
    hostsStart += 2;
    int hostsEnd = url.indexOf('/', hostsStart);
    if (hostsEnd < 0) {
      hostsEnd = url.length();
    }
    for (String host : url.substring(hostsStart, hostsEnd).split(",")) {
      urls.add(url.substring(0, hostsStart) + host.trim() + url.substring(hostsEnd));
    }
    return urls;
  }
}
