/*
 * Wraps each incoming request so that its URL, URI, context path, host and port are rewritten
 * around a base URL, redirects some requests, and passes the rest down the chain. init caches a
 * gateway URL from the system properties, and doFilter hands it to a new PortalRequestWrapper for
 * every request. The wrapper computes all rewritten values once, in its constructor, using either
 * that gateway URL or request headers. The public static flag is shared by the filter and the
 * wrapper and changes several branches. After every request, redirected or not, the user name in
 * UserContext is cleared.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter
{
  /**
   * Set only by init, and only when the site is initialized and its properties exist; otherwise it
   * stays null and each wrapper builds its base URL from the request.
   */
  private String gatewayUrl = null;
  /**
   * Mutable and shared by every filter instance and thread; the wrapper constructor, extractPath
   * and buildBaseUrl each read it once, and a nonzero value makes the base URL be rebuilt from the
   * request even when a gateway URL is configured.
   */
  public static int flag = 0;
  
  @Override
  public void destroy() {}
  /**
   * Ten entries filled once by the static block: init reads entry 0, doFilter entries 1 to 7, and
   * getSystemUrl entries 8 and 9.
   */
  private static final String[] lookupStrings;
  
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)  
          throws IOException, ServletException {
    try {
      // Wrapping comes first so the scheme, URL and port checks below see rewritten values; the
      // wrapper's getServerPort returns the port parsed from the base URL, not the connector's
      // port.
      HttpServletRequest request = new PortalRequestWrapper((HttpServletRequest)req, gatewayUrl);
      HttpServletResponse response = (HttpServletResponse)resp;
      String redirectTo = request.getRequestURL().toString();
      if (request.getQueryString() != null ) {
        redirectTo = redirectTo + "" + request.getQueryString();
      }
      try {
        // A redirect happens only when the scheme differs from entry 1, ignoring case, and the
        // port is 80 or 7080; any other port falls through to the chain unchanged.
        if (!request.getScheme().equalsIgnoreCase(lookupStrings[1])) {
          if (request.getServerPort() == 80) {
            redirectTo = redirectTo.replace(lookupStrings[2], lookupStrings[6]);
            // Returning right after sendRedirect keeps the chain from also writing to a committed
            // response.
            response.sendRedirect(redirectTo);
            return;
          } else if (request.getServerPort() == 7080) {
             redirectTo = redirectTo.replace(lookupStrings[4], lookupStrings[7])
                     .replace(lookupStrings[3], lookupStrings[5]);
             response.sendRedirect(redirectTo);
             return;
          }
        }
      } catch (Exception e) {
        throw e;
      }
      // Downstream code receives the wrapper, so it sees the rewritten URL, URI and context path.
      chain.doFilter(request,response);
    }
    finally{
    	try {
    		// Any exception from clearing the user name is swallowed, so it cannot hide one thrown
    		// by the chain.
    		UserContext.setUserName("");
    	} catch(Exception e) {
    	}
    }
  }
   
  private String getSystemUrl() {
    // The properties are fetched again on each call, and buildBaseUrl may call this up to four
    // times while building one URL.
    SiteManager siteManager = SiteManager.getInstance();
    final SystemManager sysInfo = siteManager.getSystemManager();
    if((sysInfo.getSystemProperties().has(lookupStrings[8]))) {
      return sysInfo.getSystemProperties().getString(lookupStrings[9]);
    } 
    else {
      return null;
    }
  }
  
  /**
   * Any failure during the lookup is swallowed and leaves gatewayUrl null, so the filter still
   * starts before the site is set up.
   */
  public void init(FilterConfig filterConfig)  throws ServletException {

    try {
      final SiteManager siteManager = SiteManager.getInstance();
      if (siteManager.isSiteInitialized()) {
        final SystemProperties properties = siteManager.getSystemManager().getSystemProperties();
        try {
          if (properties != null)
            gatewayUrl = properties.getString(lookupStrings[0]);
        } catch(Exception e) {
          throw e;
        }
      }
    } catch (Exception e) { /*do nothing */ }   
  }

  // XOR-decodes the string table
  static 
  {
    String[] arrayOfString = new String[10];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      char[] arrayOfChar = "".toCharArray();
      int k = 0;
      do
      {
        int i4;
        // The key cycles with the character position: positions 0, 5, 10 use 85 and positions 4, 9
        // use 88.
        switch (k % 5)
        {
        case 0: 
          i4 = 85;
          break;
        case 1: 
          i4 = 90;
          break;
        case 2: 
          i4 = 98;
          break;
        case 3: 
          i4 = 100;
          break;
        default: 
          i4 = 88;
        }
        arrayOfChar[k] = ((char)(arrayOfChar[k] ^ i4));
        k++;
      } while (k < arrayOfChar.length);
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    lookupStrings = arrayOfString;
  }
 
  /**
   * An inner class, so buildBaseUrl can call the enclosing filter's getSystemUrl; the getters
   * below return only fields that the constructor has already filled.
   */
  public class PortalRequestWrapper extends HttpServletRequestWrapper {

    private static final String leadingString;
    String baseUrl = null;
    String requestUrl = null;
    String requestUri = null;
    String path = null;
    String rootUrl = null;
    String contextPath = null;
    String pathInfo = null;
    /**
     * The defaults 80 and null stay in place unless extractPath finds a host segment in the base
     * URL, so getServerName can return null.
     */
    int serverPort = 80;
    String host = null;
    String gateway = null;
    private static final String[] wrapperStrings;

    // XOR-decodes the string table; the first decoded entry is kept apart from the array
    static
    {
      String[] arrayOfString = new String[37];
      String leading = null;
      // Starting at -1 produces one extra entry before the 37 array entries, and that extra entry
      // is stored in leadingString.
      for (int i = -1; i < arrayOfString.length; i++)
      {
        char[] arrayOfChar = "".toCharArray();
        int k = 0;
        do
        {
          int i4;
          switch (k % 5)
          {
          case 0: 
            i4 = 51;
            break;
          case 1: 
            i4 = 125;
            break;
          case 2: 
            i4 = 78;
            break;
          case 3: 
            i4 = 125;
            break;
          default: 
            i4 = 3;
          }
          arrayOfChar[k] = ((char)(arrayOfChar[k] ^ i4));
          k++;
        } while (k < arrayOfChar.length);
        String str = new String(arrayOfChar).intern();
        if (i < 0) {
          leading = str;
        } else {
          arrayOfString[i] = str;
        }
      }
      leadingString = leading;
      wrapperStrings = arrayOfString;
    }

    public PortalRequestWrapper(HttpServletRequest request, String gatewayURL) {
      super(request);
      int flag = AdminFilter.flag;
      
      gateway = gatewayURL;
      if (gatewayURL != null && !gatewayURL.isEmpty()) {
        // When entry 34 occurs past position 0, the text after it plus three characters is kept,
        // and the incoming request's scheme and entry 33 go in front, so only the scheme comes
        // from the request.
        int idx = gatewayURL.indexOf(wrapperStrings[34]);
        if (idx > 0) {
          baseUrl = request.getScheme()+wrapperStrings[33] +gatewayURL.substring(idx+3);
          if (flag != 0) {
            SiteManager.counter++;
            baseUrl = gatewayURL;
          }
        } else {
          baseUrl = gatewayURL;
        }
        // A nonzero flag discards the gateway-derived value, so the branches above only decide the
        // result when flag is zero.
        if (flag != 0) {
          baseUrl = buildBaseUrl(request);
        }
      } else {
        baseUrl = buildBaseUrl(request);
      }
      // extractPath also sets host and serverPort as a side effect, and a null result is turned
      // into an empty string so later concatenation never inserts "null".
      path = extractPath(baseUrl);
      path = (path==null) ? "" : path;
      rootUrl = baseUrl+""+wrapperStrings[35];
      pathInfo = request.getRequestURI();
      try {
        // The raw URI is URL-decoded with charset entry 32, and every occurrence of the
        // container's context path is removed, not only the leading one. An unsupported charset
        // becomes an unchecked exception because the constructor declares none.
        pathInfo = URLDecoder.decode(pathInfo, wrapperStrings[32]).replace(request.getContextPath(), "");
      } catch (UnsupportedEncodingException e) {     
        throw new RuntimeException(e);
      } 
      requestUrl = rootUrl+pathInfo;
      if ((requestUrl.lastIndexOf("") == requestUrl.length()-1)) {
         requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf(""));
      }   
      // An empty path with flag zero gives an empty context path; otherwise it is the path
      // followed by entry 36.
      if ((path == null || path.isEmpty()) && flag == 0) {
        contextPath = "";
      } else {
        contextPath = ""+path+""+wrapperStrings[36];
      }      
      // The URI is assembled from contextPath so it stays consistent with getContextPath.
      requestUri = contextPath + pathInfo; 
    }

    @Override
    public StringBuffer getRequestURL() {
      return new StringBuffer(requestUrl);
    }

    @Override
    public String getContextPath() {
       return contextPath;
    }

    @Override
    public String getRequestURI() {
        return requestUri;
    }
    
    @Override
    public int getServerPort() {
        return serverPort;
    }
    
    public String getRemoteHost() {
        return super.getRemoteHost();
    }        
    
    @Override
    public String getServerName() {
        return host;
    }
    
    /**
     * Stores the host and port of the given URL in host and serverPort and
     * returns the first path segment, or null when the URL has no path.
     */
    private String extractPath(String url) {
      int flag = AdminFilter.flag;
      // The host starts two characters after entry 1. If entry 1 is missing, or no '/' (char 47)
      // follows the host, null is returned and host and serverPort keep their defaults.
      int serverStart = url.indexOf(wrapperStrings[1]);
      try {
        if (serverStart == -1) {
          return null;
        }
      } catch(RuntimeException e) {
        throw e;
      }

      int serverEnd = url.indexOf(47, serverStart + 2);
      try {
        if (serverEnd == -1)          
          return null;
      } catch(RuntimeException e) {
        throw e;
      }

      String server = url.substring(serverStart + 2, serverEnd);
      try {
        if (server.contains("")) {
          String[] serverTokens = server.split("");
          host = serverTokens[0];
          // A non-numeric port makes parseInt throw NumberFormatException, which escapes the
          // constructor and doFilter.
          serverPort = Integer.parseInt(serverTokens[1]);
        }
        // Port 443 is chosen only when the URL starts with entry 0 and flag is zero; every other
        // case that reaches here gets 80.
        if (!server.contains("") || flag != 0) {
          host = server;
          if (url.startsWith(wrapperStrings[0]) && flag == 0) {
             serverPort = 443;
          }
          else {
          	serverPort = 80;
          }            
        }
      } catch(RuntimeException e) {
        throw e;
      }
      // For a base URL ending in host/portal/home, the text between the slash after the host and
      // the next slash is "portal"; with no second slash the path runs to the end.
      int pathStart = serverEnd + 1;
      int pathEnd = url.indexOf(47, pathStart);
      if (pathEnd == -1) {
        pathEnd = url.length();
      }
      String extractedPath = url.substring(pathStart, pathEnd);
      return extractedPath;
    }

    private String buildBaseUrl(HttpServletRequest request) {
      int flag = AdminFilter.flag;
      boolean firstHeaderPresent = false;
      boolean secondHeaderPresent = false;
      // Presence of the header named by entry 3 or entry 9 decides the branches below, but the
      // values are read from the headers named by entries 5, 15 and 12.
      firstHeaderPresent = (request.getHeader(wrapperStrings[3]) != null);
      secondHeaderPresent = (request.getHeader(wrapperStrings[9]) != null);

      String url = "";
      String forwardHost; 
      try {
      if (firstHeaderPresent) {
        forwardHost = request.getHeader(wrapperStrings[5]);
        boolean hasForwardHost = (forwardHost != null) && (forwardHost.length() > 0);
        if (hasForwardHost) {
          if (forwardHost.indexOf("") > 0)
            forwardHost = forwardHost.split("")[0].trim();
          String serverName = request.getServerName();
          // replaceFirst treats its first argument as a regular expression, so any '.' in the
          // server name matches any character.
          url = request.getRequestURL().toString()
                  .replaceFirst(wrapperStrings[6] + serverName + wrapperStrings[25] + serverName + "" + request.getServerPort() + wrapperStrings[24], 
                          wrapperStrings[8] + forwardHost + "");
          int contextIdx = url.indexOf(47, url.indexOf(wrapperStrings[19]) + 2);
          // The search starts after the first '/' past the host, and the URL is cut where entry 10
          // is found in its lower-cased copy.
          int lowerCaseIdx = StringUtil.normalize(url, StringUtil.NormalizationType.LOWER).indexOf(wrapperStrings[10], contextIdx + 1);
          if (lowerCaseIdx > 0) {
            url = url.substring(0, lowerCaseIdx);
            String systemHost = "";
            // Depending on which entry the lower-cased system URL starts with, its first 8 or 7
            // characters are dropped; when both match, the second test wins.
            if (getSystemUrl() != null && getSystemUrl().toLowerCase().startsWith(wrapperStrings[31])) {
              systemHost = getSystemUrl().substring(8);
            }
            if (getSystemUrl() != null && getSystemUrl().toLowerCase().startsWith(wrapperStrings[14])) {
              systemHost = getSystemUrl().substring(7);
            }
            int proxyPortIdx = systemHost.indexOf("");
            if (proxyPortIdx > 0) {
              String systemUrl = systemHost.substring(proxyPortIdx+1);
              int nextSlashIdx = url.indexOf("", url.indexOf(wrapperStrings[29]) + wrapperStrings[20].length());
              String urlPrefix = url.substring(0, nextSlashIdx);
              url = urlPrefix + "" + systemUrl;
            }
          }
        }
        // When no usable forwarded host was found, or flag is nonzero, the second header's tail is
        // appended to the host prefix taken from url.
        if ((!hasForwardHost || flag != 0) && secondHeaderPresent) {
          String headerUrl = request.getHeader(wrapperStrings[15]);
          String serverHostUrl = headerUrl.substring(headerUrl.indexOf("", 
                  headerUrl.indexOf(wrapperStrings[2]) + wrapperStrings[27].length()));
          
          String portalHostUrl = url.substring(0, url.indexOf("", 
                  url.indexOf(wrapperStrings[21]) + wrapperStrings[16].length()));
          
          url = portalHostUrl + serverHostUrl;
        }
      }
      // Without the first header, or with a nonzero flag, the value of the header named by entry
      // 12 replaces anything built so far.
      if ((!firstHeaderPresent || flag != 0) && secondHeaderPresent) {
        url = request.getHeader(wrapperStrings[12]);
      }
      } catch(RuntimeException e) {
          throw e;
      } 
      if (url.equals("")) {
        url = request.getHeader(wrapperStrings[22]);
        boolean headerIsUrl = (url != null) && ((url.toLowerCase().startsWith(wrapperStrings[23])) || (url.toLowerCase().startsWith(wrapperStrings[26])));
        if (headerIsUrl) {
          // Entry 11 is searched for past the first '/' after the host, and the URL is cut there,
          // mirroring the forwarded-host case above.
          int contextIdx = url.indexOf(47, url.indexOf(wrapperStrings[17]) + 2);
          int lowerCaseIdx2 = StringUtil.normalize(url, StringUtil.NormalizationType.LOWER).indexOf(wrapperStrings[11], contextIdx + 1);
          if (lowerCaseIdx2 > 0) {
            url = url.substring(0, lowerCaseIdx2);
          }          
        }
        if (!headerIsUrl || flag != 0) {
          String contextPath = StringUtil.normalize(request.getContextPath(), StringUtil.NormalizationType.LOWER).replace(wrapperStrings[7], "");

          String rootUrl = request.getRequestURL().substring(0, request.getRequestURL().length() - request.getRequestURI().length());

          url = rootUrl + contextPath;
        }
      }
      String schemeOverride = request.getHeader(wrapperStrings[13]);
      if ((schemeOverride != null) && 
        (!StringUtil.normalize(url, StringUtil.NormalizationType.LOWER).startsWith(StringUtil.normalize(schemeOverride, StringUtil.NormalizationType.LOWER)))) {
          int protocolIndex = url.indexOf(58);
          if (protocolIndex != -1) {
            url = schemeOverride + url.substring(protocolIndex);
          }
      }
      String dnsDomain = request.getHeader(wrapperStrings[18]);
      if (dnsDomain != null) {
        String currentWebAdaptor = null;
        int idxWebAdaptor = url.indexOf(wrapperStrings[30]);

        int idx2 = url.indexOf("", idxWebAdaptor + 2);

        currentWebAdaptor = url.substring(idxWebAdaptor + 2, idx2);
        // Any ":port" is dropped from the host segment before the domain from the header is
        // appended; replace then rewrites every occurrence of the old segment in the URL.
        int colonIndex = currentWebAdaptor.indexOf(58);
        String currentComputerName;
        if (colonIndex > -1) {
          currentComputerName = currentWebAdaptor.substring(0, colonIndex) + "" + dnsDomain;
        } else {
          currentComputerName = currentWebAdaptor + "" + dnsDomain;
        }
         url = url.replace(currentWebAdaptor, currentComputerName).replace(wrapperStrings[28], "").replace(wrapperStrings[4], "");
      }
      if (url.endsWith("")) {
        url = url.substring(0, url.lastIndexOf(47));
      }
      // The constructor passes this result to extractPath and appends entry 35 to it to form
      // rootUrl.
      return url;
    } 
  }
}
