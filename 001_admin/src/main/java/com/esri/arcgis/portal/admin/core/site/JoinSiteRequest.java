/*
 * Carries what a machine needs to join another machine's site: that machine's admin URL,
 * credentials and a content folder. The user name and password can be set but have no getter in
 * this class. Every field stays null until set.
 */
package com.esri.arcgis.portal.admin.core.site;

/**
 * What a machine joins the site of another machine with.
 */
public class JoinSiteRequest {

  private String machineAdminUrl;
  private String userName;
  private String password;
  private String contentDir;

  public String getMachineAdminUrl() {
    return machineAdminUrl;
  }

  public void setMachineAdminUrl(String machineAdminUrl) {
    this.machineAdminUrl = machineAdminUrl;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getContentDir() {
    return contentDir;
  }

  public void setContentDir(String contentDir) {
    this.contentDir = contentDir;
  }
}
