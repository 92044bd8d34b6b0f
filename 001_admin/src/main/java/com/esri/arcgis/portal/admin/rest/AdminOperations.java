package com.esri.arcgis.portal.admin.rest;

public class AdminOperations {

  public static final String CREATE_NEW_SITE = "createNewSite";
  public static final String SITE_KEY = "siteKey";

  //Join Site
  public static final String JOIN_SITE = "joinSite";

  //Register Web Adaptor
  public static final String REGISTER_WEB_ADAPTOR = "register";

  //Edit Web Adaptor
  public static final String EDIT_WEB_ADAPTOR = "edit";

  //Unregister Web Adaptor
  public static final String UNREGISTER_WEB_ADAPTOR = "unregister";

  //Update Web Adaptor Config
  public static final String UPDATE_WEB_ADAPTOR_CONFIG = "update";

  //Register Server Dir
  public static final String REGISTER_SERVER_DIR = "register";

  //Edit Server Dir
  public static final String EDIT_SERVER_DIR = "edit";
  //Unregister Server Dir
  public static final String UNREGISTER_SERVER_DIR = "unregister";

  //Update Token Configuration
  public static final String UPDATE_TOKEN_CONFIG = "update";

  //Update Database Administrator Account
  public static final String UPDATE_DATABASE_ADMIN_ACCOUNT = "updateAdminAccount";

  //Reindex
  public static final String REINDEX = "reindex";

  //Update IdentityStore
  public static final String UPDATE_IDENTITY_STORE = "updateIdentityStore";

  //Test IdentityStore
  public static final String TEST_IDENTITY_STORE = "testIdentityStore";

  public static final String CREATE_USER ="createUser";
  public static final String CREATE_USERS ="createUsers";
  public static final String CREATE_USERS_FROM_FILE ="createUsersFromFile";

  //Update Security Configuration
  public static final String UPDATE_SECURITY_CONFIG = "update";

  //Update Indexer Configuration
  public static final String UPDATE_INDEXER_CONFIG = "update";

  //Update Languages
  public static final String UPDATE_LANGUAGES = "update";
  
  //Search enterprise groups
  public static final String SEARCH_ENTERPRISE_GROUPS = "searchEnterpriseGroups";
  
  //Search enterprise users
  public static final String SEARCH_ENTERPRISE_USERS = "searchEnterpriseUsers";
  
  //Refresh membership for a user
  public static final String REFRESH_USER_MEMBERSHIP = "refreshMembership";
  
  //Refresh membership for a group
  public static final String REFRESH_GROUP_MEMBERSHIP = "refreshMembership";

  //Update system properties
  public static final String UPDATE_SYSTEM_PROPS = "update";

  // Update log configuration
  public static final String UPDATE_LOG_CONFIG = "update";

  // Get all users within an Enterprise Group
  public static final String GET_USERS_WITHIN_ENT_GROUP = "getUsersWithinEnterpriseGroup";
  
  // Get Enterprise groups for a user
  public static final String GET_ENT_GROUPS_FOR_USER = "getEnterpriseGroupsForUser";
  
  // Change OAuth Application App Id
  public static final String OAUTH_APP_CHANGE_APP_ID = "changeAppID";
  
  // Get OAuth Application Information
  public static final String OAUTH_APP_GET_APPINFO = "getAppInfo";
  
  // Update OAuth Application Information
  public static final String OAUTH_APP_UPDATE_APPINFO = "updateAppInfo";
  
  //Import License Entitlements
  public static final String IMPORT_ENTITLEMENTS = "importEntitlements";

  //Update License Manager
  public static final String UPDATE_LICENSE_MANAGER = "updateLicenseManager";
  
  //Get Entitlements
  public static final String GET_ENTITLEMENTS = "getEntitlements";
  
  //Remove All Entitlements
  public static final String REMOVE_ALL_ENTITLEMENTS = "removeAllEntitlements";
  
  //Release License
  public static final String RELEASE_LICENSE = "releaseLicense";  
  
  //Update Enterprise User
  public static final String UPDATE_ENTERPRISE_USER = "updateEnterpriseUser";
  
  //Get Enterprise User
  public static final String GET_ENTERPRISE_USER = "getEnterpriseUser";
  
  //Rebuild Item Dependencies
  public static final String REBUILD_ITEM_DEPENDENCIES = "rebuildItemDependencies";
  
  //Stop Rebuild Item Dependencies
  public static final String STOP_REBUILD_ITEM_DEPENDENCIES = "stopRebuildItemDependencies";

  //--------------- LOCAL METHOD Invocations -----------------
  public static final String LOCAL_REGISTER_WEB_ADAPTOR = "registerWebAdaptor";
  public static final String LOCAL_EDIT_WEB_ADAPTOR = "editWebAdaptor";
  public static final String LOCAL_UNREGISTER_WEB_ADAPTOR = "unregisterWebAdaptor";
  public static final String LOCAL_EDIT_SERVER_DIR = "editDirectory";
  public static final String LOCAL_UPDATE_TOKEN_CONFIG = "updateTokenConfig";
  public static final String LOCAL_UPDATE_DATABASE_ADMIN_ACCOUNT = "updateDataBaseAdminAccount";
  public static final String LOCAL_UPDATE_IDENTITY_STORE = "updateIdentityStore";
  public static final String LOCAL_UPDATE_SECURITY_CONFIG = "updateSecurityConfig";
  public static final String LOCAL_UPDATE_INDEXER_CONFIG = "updateIndexConfig";
  public static final String LOCAL_UPDATE_SYSTEM_PROPS = "updateSystemProperties";
  public static final String LOCAL_UPDATE_LICENSE_MANAGER = "updateLicenseManager";
  public static final String LOCAL_UPDATE_WEBSERVER_CERT = "updateWebServerCertificateConfig";
  public static final String LOCAL_LOG_QUERY = "logQuery";
  public static final String LOCAL_LOG_CLEAN = "logClean";
  public static final String LOCAL_LOG_EDIT = "logEdit";


  // HA Operations
  public static final String RESUME_HA_PLUGIN = "resumeHAPlugin";
  public static final String STOP_HA_PLUGIN = "stopHAPlugin";
  public static final String DELETE_HA_CONF = "deleteHA";
  public static final String RESTORE_PORTAL_SITE = "restore";
  public static final String ROLLBACK_HA_CONF = "rollbackHA";


  public static final String RESTART = "restart";

}
