/*
 * Answers an HTTP request whose JSON body carries a selector value, and either re-initializes one
 * group of the injected components, clears the in-memory cache, or replies with a failure flag.
 * The components are shared objects handed in through the setters, so every setter that a branch
 * uses must have run before clearCache is called. Parameter names, JSON keys, selector values and
 * reply messages all come from a string table that the static initializer builds once, when the
 * class loads.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager {

	private static final String constA;
	private static final String constB;
	private static final String constC;
	private static final String constD;
	private static final String constE;
	/**
	 * Each of these fields is set only through its setter and is null until then; clearCache
	 * checks only cache for null before using it.
	 */
	protected GWInfo gwInfo;
	public GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;	
	protected MemoryCache cache;
	private static final String[] strings;
	
	public PortalCacheManager() {
	}
	
  /**
   * Always answers with a JSON success flag, not an exception. It reads one request parameter,
   * parses it, takes a selector from a nested object, and picks a branch by comparing the selector
   * case-insensitively against entries of the string table.
   */
  public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwr) {
    try {
    		// only the json format is accepted for this request.
      GWMacros.throwInvalidFormatHE(gwr.getFormat(), new GWFormat[] { GWFormat.json});
      // The parameter name is matched ignoring case. When it is absent or empty, the reply is a
      // failure with message strings[3] and nothing is touched.
      String jsonResource = GWUtil.getParamIgnoreCase(strings[0], request);
      if ( GWUtil.isEmpty(jsonResource) ) {
      	JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[3]), request, response);
      	return;        
      }
      // Malformed JSON, or any exception thrown while reading the nested object or the selector,
      // goes to the catch below and produces a failure reply.
      JSONObject jsonObj = new JSONObject(jsonResource);
      JSONObject gpJsonObj = jsonObj.getJSONObject(strings[1]);
      String otherServices = gpJsonObj.getString(strings[7]);
      if ( !GWUtil.isEmpty(otherServices) && otherServices.equalsIgnoreCase(strings[10])) {        
      	// environment.init() runs first so that the hostname and the two proxy base URLs read on
      	// the next lines come from the environment after it has been re-initialized.
      	this.environment.init();
      	this.gwInfo.init();
      	this.accounts.setPortalHostname(this.environment.getHostname());
      	this.content.setProxyServerBaseUrl(this.environment.getProxyServerBaseUrl());
      	this.content.setProxyServerBaseUrlHttps(this.environment.getProxyServerBaseHttpsUrl());
      	this.trustManager.init();
      	JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);   
      	return;
      } else if ( !GWUtil.isEmpty(otherServices) && otherServices.equalsIgnoreCase(strings[4])) {
      	// The flag is read from the site security configuration and defaults to false when the
      	// property is absent. It is applied after environment.init(), so it is the last value
      	// written to the environment in this branch.
      	boolean featureProxyFetch = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties().optBoolean(strings[8], false);
        this.environment.init();
        this.environment.setServiceDirectoryDisabled(featureProxyFetch);
        this.securityRequestHandler.init();
        this.trustManager.init();
        this.identityStoreProvider.init();
      	JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);         
      	return;
      } else if ( !GWUtil.isEmpty(otherServices) && otherServices.equalsIgnoreCase(strings[5])) {
      	this.identityStoreProvider.init();
        this.securityRequestHandler.init();
      	JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);   
      	return;
      } else if ( GWUtil.isEmpty(otherServices) || (!otherServices.equalsIgnoreCase(strings[2]) && !otherServices.equalsIgnoreCase(strings[9])) ) {
      	JSONUtil.jsonObjectResponse(GWUtil.successJson(false, null), request, response);
      	return;
      }
      // Reached only for the two remaining selectors. When no cache has been injected, the reply
      // still reports success.
      if ( this.cache != null ) {
      	this.cache.clear();
      }
      JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);   
    } catch (Exception ex) {
      PortalLogger.debug(ex);
      PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {ex.getLocalizedMessage()}));
      // Writing the failure reply can itself fail; those errors are only logged, so clearCache
      // never throws.
      try {
        JSONUtil.jsonObjectResponse(GWUtil.successJson(false, strings[6]), request, response);
      } catch (IOException ioExIgnore) {
        PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {ioExIgnore.getLocalizedMessage()}));
      } catch (ServletException servletExIgnore) {
        PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] {servletExIgnore.getLocalizedMessage()}));
      }
    } 
  }
  
  public GWInfo getGwInfo() {
    return gwInfo;
  }
  

  public void setGwInfo(GWInfo gwInfo) {
    this.gwInfo = gwInfo;
  }
  
  public GWAccounts getAccounts() {
    return accounts;
  }
  

  public void setAccounts(GWAccounts accounts) {
    this.accounts = accounts;
  }
  

  public GWEnvironment getEnvironment() {
    return environment;
  }
  

  public void setEnvironment(GWEnvironment environment) {
    this.environment = environment;
  }
  

  public GWContent getContent() {
    return content;
  }
  

  public void setContent(GWContent content) {
    this.content = content;
  }
  

  public GWTrustManager getTrustManager() {
    return trustManager;
  }
  

  public void setTrustManager(GWTrustManager trustManager) {
    this.trustManager = trustManager;
  }
  

  public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
    return securityRequestHandler;
  }
  

  public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
    this.securityRequestHandler = securityRequestHandler;
  }
  

  public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
    return identityStoreProvider;
  }
  

  public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider) {
    this.identityStoreProvider = identityStoreProvider;
  }
	/**
	 * This setter is the only way the cache is supplied; the class has no getter for it.
	 */
	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}
  // decodes the string table: every character is xor-ed with a key that repeats every five characters
  static {
    // Eleven slots, read by clearCache at indices 0 to 10.
    String[] astring = new String[11];
    // holds constA..constE until the final fields are assigned after the loop
    String[] constants = new String[5];
    // s1 is the target array, i1 the slot to fill, s2 the encoded text for the current round, and
    // i2 the state that decides where the decoded result goes. The starting state 10 fills the
    // constants first.
    String[] s1 = astring;
    int i1 = 0;
    String s2 = "\017\nJr\036\017O\bFu#\032\026\035\034BeC\026";
    int i2 = 10;
    decoding:
    for (;;) {
      char[] c = s2.toCharArray();
      int count = c.length;
      // Each key depends only on the position modulo 5. For example, position 7 gives 7 % 5 = 2
      // and is XOR-ed with 90, and position 5 gives 0 and is XOR-ed with 68.
      for (int s = 0; s < count; s++) {
        int in;
        switch (s % 5) {
          case 0:
          in = 68;
          break;
          case 1:
          in = 85;
          break;
          case 2:
          in = 90;
          break;
          case 3:
          in = 126;
          break;
          default:
          in = 2;
        } 
        c[s] = 	(char)(c[s] ^ in);
      } 
      // Interning means that equal decoded results share one String instance.
      String s3 = (new String(c)).intern();
      // States 10 to 14 fill constants[2], [3], [0], [4] and [1] in that order. State -1 then
      // falls to default, which fills astring[0]. States 0 to 8 fill slots 1 to 9, and state 9
      // fills slot 10 and ends the loop.
      switch (i2) {
        case 0:
        s1[i1] = s3;
        s1 = astring;
        i1 = 2;
        s2 = "\f\005p7=\006HD%=\025Ok!)\033\020]Z";
        i2 = 1;
        break;
        case 1:
        s1[i1] = s3;
        s1 = astring;
        i1 = 3;
        s2 = "\f\005p+1\023\020XK?*\027HK6&\032\0069k";
        i2 = 2;
        break;
        case 2:
        s1[i1] = s3;
        s1 = astring;
        i1 = 4;
        s2 = "\f\005p:&\023Pz<,\022JK";
        i2 = 3;
        break;
        case 3:
        s1[i1] = s3;
        s1 = astring;
        i1 = 5;
        s2 = "\002\026b'\026\n\0006P1";
        i2 = 4;
        break;
        case 4:
        s1[i1] = s3;
        s1 = astring;
        i1 = 6;
        s2 = "\001\025p#\027\031";
        i2 = 5;
        break;
        case 5:
        s1[i1] = s3;
        s1 = astring;
        i1 = 7;
        s2 = "\f\r{\033\034\022@K-!";
        i2 = 6;
        break;
        case 6:
        s1[i1] = s3;
        s1 = astring;
        i1 = 8;
        s2 = "\030\021d7=\006";
        i2 = 7;
        break;
        case 7:
        s1[i1] = s3;
        s1 = astring;
        i1 = 9;
        s2 = "\f5j6=";
        i2 = 8;
        break;
        case 8:
        s1[i1] = s3;
        s1 = astring;
        i1 = 10;
        s2 = "\f5j6=";
        i2 = 9;
        break;
        case 9:
        s1[i1] = s3;
        // This labelled break leaves the outer infinite loop, not just the switch; it is the
        // loop's only exit.
        break decoding;
        case 10:
        constants[2] = s3;
        s2 = "+\007}7\020\024\034\t8<\022O";
        i2 = 11;
        break;
        case 11:
        constants[3] = s3;
        s2 = "\f5j6=";
        i2 = 12;
        break;
        case 12:
        constants[0] = s3;
        s2 = "!\016vjB";
        i2 = 13;
        break;
        case 13:
        constants[4] = s3;
        s2 = "B";
        i2 = 14;
        break;
        case 14:
        constants[1] = s3;
        s2 = "\f+2h6KH,j7KH";
        i2 = -1;
        break;
        default:
        s1[i1] = s3;
        s1 = astring;
        i1 = 1;
        s2 = "\003\016";
        i2 = 0;
      } 
    } 
    // The final fields are assigned exactly once, and only after every round of decoding has
    // finished.
    strings = astring;
    constA = constants[0];
    constB = constants[1];
    constC = constants[2];
    constD = constants[3];
    constE = constants[4];
  }
}
