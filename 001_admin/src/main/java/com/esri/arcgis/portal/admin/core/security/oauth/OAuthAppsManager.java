/*
 * Reads and updates OAuth app registration rows in a JDBC database whose connection settings come
 * from the config store, then writes admin log entries and asks the sharing API client to clear a
 * cache. queryAppsInfo loads one app by ID into an AppsInfo holding its ID, name and redirect URI
 * list, and throws when no row matches. updateRegisteredApps opens its own connection, passes it
 * to queryAppsInfo to confirm the app exists, then runs a single-row update; changeAppId and
 * updateAppInfo wrap it with logging and a cache clear. The JDBC settings live in instance fields
 * that each entry point overwrites just before openConnection reads them, so calls on one instance
 * share them.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.GWSQLProperties;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuthAppsManager {

	private Log log = LogFactory.getLog(OAuthAppsManager.class);
	
	/**
	 * Two loggers: log receives error messages before exceptions are rethrown, while adminLogger
	 * receives the admin log codes and the debug note on cache-clear failure.
	 */
	private Logger adminLogger = LoggerFactory.getPortalAdminLogger();
	
	/**
	 * Filled from the config store by queryAppsInfo (only when it opens its own connection) or
	 * updateRegisteredApps, always before openConnection, which reads all four.
	 */
	private String jdbcUrl = null;
	
	private String jdbcDriver = null;
	
	private String jdbcUser = null;
	
	private String jdbcPassword = null;
	
	/**
	 * Loads the driver class, splits the URL into one URL per server and tries them in order,
	 * returning the first connection that opens. If all fail, the last failure is wrapped in a
	 * RuntimeException; if the split yields no servers, throwing the null openConnEx raises a
	 * NullPointerException, wrapped the same way.
	 */
	private Connection openConnection(){
		try{
			Class.forName(jdbcDriver); 
			List<String> servers=Util.splitJDBCUrlsIntoServers(jdbcUrl);//Try multiple servers
			Exception openConnEx=null;
			for (int i=0;i<servers.size();i++){
				try{
					return DriverManager.getConnection(servers.get(i), jdbcUser, jdbcPassword); 
				}catch (Exception e){
					//try to connect with the next server
					openConnEx=e;
				}
			}
			//we have tried the last server, nothing left to try
			throw openConnEx;
		}catch (Exception e){
			throw new RuntimeException(e);	
		}
	}
	
	/**
	 * Accepts null and ignores close failures, so a finally block using it never replaces the
	 * exception already in flight.
	 */
	private void closeConnection(Connection conn){
		if (conn != null) {
			try{
			conn.close();
			}catch(SQLException e1){}
		}		
	}
	
	
	/**
	 * A non-null conn belongs to the caller: it is neither closed nor used for audit logging here.
	 * updateRegisteredApps relies on this to keep its connection open for the update that follows.
	 */
	public  AppsInfo queryAppsInfo(String appId,Connection conn) throws Exception{
        AppsInfo appsInfoRet = null;
        // a connection passed in by the caller is not closed here
        boolean isDbcReadOnly=false;
		if (null != conn){ 
            isDbcReadOnly=true;
        }
		try {
			if(null == conn){
				//Read the configuration properties on config.store
				ConfigStoreConnection cscConfig = ConfigStoreFactory.getConfigStoreConnection();
				
				jdbcUrl = cscConfig.getString(lookupStrings[7]);
				jdbcDriver = cscConfig.getString(lookupStrings[5]);
				jdbcUser = cscConfig.getString(lookupStrings[3]);
				jdbcPassword = cscConfig.getString(lookupStrings[4]);
				
				conn=openConnection();
			}
			//Make stmt and execute it
			PreparedStatement stmt = conn.prepareStatement(GWSQLProperties.get(lookupStrings[2]));
			stmt.setString(1, appId);
			ResultSet rs = stmt.executeQuery();
			
			String appId1 = null;
			String appName = null;
			if (rs.next()){		
			 appId1 = rs.getString(lookupStrings[0]);
			 String redirectURIs = rs.getString(lookupStrings[8]); 
			 appName = rs.getString(lookupStrings[6]);
			 List<String> al =new ArrayList<String>();
		
			 if(redirectURIs != null && redirectURIs.length() >0)
			 {
			 redirectURIs = redirectURIs.replace("", "");
			 redirectURIs = redirectURIs.replace("", "");
			 redirectURIs = redirectURIs.replace("", "");			
			 }
			 
			// Each split piece becomes one list entry; a null or empty column leaves the list
			// empty rather than null, which RedirectURIs.toJSON needs because it iterates the
			// list.
			if(redirectURIs != null && redirectURIs.length() >0)
			 {				
			 String[] myStr = redirectURIs.split("");
			 for(String str : myStr)
			 {
				 al.add(str);
			 }				
			 }
			
			  // An AppsInfo is built only when a row was found; the name goes in through putOpt
			  // under a lookup key rather than a setter.
			  appsInfoRet = new AppsInfo();
			 RedirectURIs appRedirectURIs = new RedirectURIs();
			 appRedirectURIs.setRedirectURIs(al);
			 appsInfoRet.setAppId(appId1);
			 appsInfoRet.putOpt(lookupStrings[1], appName);
			 appsInfoRet.setRedirectURIs(appRedirectURIs);
			}
			// Result set and statement are closed here only when nothing above has thrown.
			rs.close();
			stmt.close();
			// A missing row surfaces as an exception carrying the unrecognized-app message, which
			// the catch below logs and rethrows.
			if( null == appsInfoRet)
				throw new Exception(AdminLogCode.UNRECOGNIZED_APP_ID.message());
			
			if(!isDbcReadOnly){
		         adminLogger.log(Level.INFO, AdminLogCode.OAUTH_APP_GET_APPINFO_PERFORMED);
		         adminLogger.log(Level.VERBOSE, AdminLogCode.OAUTH_APP_GET_APPINFO_PERFORMED_VERBOSE.params(appsInfoRet.toJSON().toString()));
			}
		}catch(Exception e)
		{
			log.error(e.getLocalizedMessage());
			throw e;			
		}
		finally{
			if(!isDbcReadOnly){
			closeConnection(conn);
			}
		}		
	return appsInfoRet;
	}	
	
	/**
	 * updateRegisteredApps binds value as parameter 1 and appId as parameter 2, so newAppId fills
	 * the first placeholder and currentAppId the second.
	 */
	public void changeAppId(String currentAppId,String newAppId) throws Exception
	{
		updateRegisteredApps(lookupStrings[16],currentAppId,newAppId);//Update the application ID of an OAuth application based on its current ID
		adminLogger.log(Level.INFO, AdminLogCode.OAUTH_APP_APP_ID_CHANGED);
		adminLogger.log(Level.VERBOSE, AdminLogCode.OAUTH_APP_APP_ID_CHANGED_VERBOSE.params(currentAppId, newAppId));
		clearAppCache(lookupStrings[17]);
		
	}	
	 
	 /**
	  * The redirect URI string is bound as the first statement parameter and appId as the second.
	  */
	 public void updateAppInfo(String appId,String redirectURIsString) throws Exception
	 {
		//Set app info of an OAuth application.  
		 updateRegisteredApps(lookupStrings[19],appId,redirectURIsString);
		 adminLogger.log(Level.INFO, AdminLogCode.OAUTH_APP_INFO_UPDATED.params(appId));
		 clearAppCache(lookupStrings[18]);
	 }
   
	
	/**
	 * Nothing happens for a null key. The request body nests the key inside an inner object, and a
	 * PortalException from clearCache is only logged at debug level, so a database change already
	 * made is not reported as failed.
	 */
	private void clearAppCache(String appId){
		if(appId != null)
		{
		ConfigStoreConnection cscConfig = ConfigStoreFactory.getConfigStoreConnection();
		SharingAPIClient sharingClient = new SharingAPIClient(cscConfig);
		
		JSONObject jsonObjParams = new JSONObject(); 
		jsonObjParams.put(lookupStrings[10],appId);
		
		JSONObject jsonObjBody = new JSONObject(); 
		jsonObjBody.put(lookupStrings[11],jsonObjParams);
		
			try {
				sharingClient.clearCache(jsonObjBody.toString());
			} catch (PortalException e) {
				adminLogger.debug(lookupStrings[9]+appId+" "+e.getMessage());
			}
		}
	}
	
	
	/**
	 * sqlTemplate is a key looked up in GWSQLProperties, not SQL text. The existence check runs
	 * before the update on the same connection; the update must report exactly one changed row, so
	 * 0 or 2 rows both throw, and the connection is always closed in finally.
	 */
	public void updateRegisteredApps(String sqlTemplate,String appId,String value)throws Exception {
		Connection conn=null;
		
		try {
			//Read connection properties from ArcGIS Portal config.store
			ConfigStoreConnection cscConfig = ConfigStoreFactory.getConfigStoreConnection();

			jdbcUrl = cscConfig.getString(lookupStrings[12]);
			jdbcDriver = cscConfig.getString(lookupStrings[14]);
			jdbcUser = cscConfig.getString(lookupStrings[15]);
			jdbcPassword = cscConfig.getString(lookupStrings[13]);
	
			conn=openConnection();//Open database connection
			
			queryAppsInfo(appId, conn);//throws exception if the app is not registered
			
			PreparedStatement stmt = conn.prepareStatement(GWSQLProperties.get(sqlTemplate));
			try{				
				
				//used static SQL with substituting below parameters 
				stmt.setString(1, value);	
				stmt.setString(2, appId);
				
				//Execute
				int execStatus = stmt.executeUpdate();				
				if (execStatus!=1){
					throw new Exception(AdminLogCode.FAILED_TO_UPDATE_DB.message());
				}
			}catch(Exception e1){
				throw e1;
			}
			stmt.close();//close the statement if no exception
			
		}catch(Exception e)
		{
			log.error(e.getLocalizedMessage());
			throw e;
		}
		finally{
				closeConnection(conn);
		}
	}
	
	/**
	 * Keys, column names and SQL template names are read by index; the array has 20 entries, each
	 * interned once at class load.
	 */
	private static final String[] lookupStrings;
	static{
		
		String[] strings = new String[20];
		strings[0] =("").intern();
		strings[1] =("").intern();
		strings[2] =("").intern();
		strings[3] =("").intern();
		strings[4] =("").intern();
		strings[5] =("").intern();
		strings[6] =("").intern();
		strings[7] =("").intern();
		strings[8] =("").intern();
		strings[9] =("").intern();
		strings[10] =("").intern();
		strings[11] =("").intern();
		strings[12] =("").intern();
		strings[13] =("").intern();
		strings[14] =("").intern();
		strings[15] =("").intern();
		strings[16] =("").intern();
		strings[17] =("").intern();
		strings[18] =("").intern();
		strings[19] =("").intern();
		lookupStrings = strings; 
	}

}
