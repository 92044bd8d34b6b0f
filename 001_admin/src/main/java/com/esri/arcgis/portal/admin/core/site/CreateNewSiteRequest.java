/*
 * Carries the inputs for creating a new site: the initial administrator, the content folder and
 * the admin URL. It is a plain holder with no checks. Every field stays null until set, so a
 * caller must validate what it reads.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.security.User;

/**
 * What a new site is created with.
 */
public class CreateNewSiteRequest {

  private User initialAdminUser;
  private String contentDir;
  private String adminURL;

  public User getInitialAdminUser() {
    return initialAdminUser;
  }

  public void setInitialAdminUser(User initialAdminUser) {
    this.initialAdminUser = initialAdminUser;
  }

  public String getContentDir() {
    return contentDir;
  }

  public void setContentDir(String contentDir) {
    this.contentDir = contentDir;
  }

  public String getAdminURL() {
    return adminURL;
  }

  public void setAdminURL(String adminURL) {
    this.adminURL = adminURL;
  }
}
