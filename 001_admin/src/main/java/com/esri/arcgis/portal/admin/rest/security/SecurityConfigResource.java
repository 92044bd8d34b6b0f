package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * <p>
 * REST resource handler for all actions supported under security/config.
 * </p>
 * <p>
 * Supported HTTP methods:
 * </p>
 * <ul>
 * <li><i>GET</i>
 * <ul>
 * <li>/</li>
 * <li>/update</li>
 * <li>/updateIdentityStore</li>
 * <li>/testIdentityStore</li>
 * </ul>
 * </li>
 * <li><i>POST</i>
 * <ul>
 * <li>/update</li>
 * <li>/updateIdentityStore</li>
 * <li>/testIdentityStore</li>
 * </ul>
 * </li>
 * </ul>
 */
@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {

  private String configUrl = LOOKUP[18];
  private String updateIdentityStoreUrl = LOOKUP[20];
  private String testIdentityStoreUrl = LOOKUP[19];
  private String updateSecurityConfigUrl = LOOKUP[21];

  /**
   * Responds with the current site security configuration.
   * 
   * @throws URISyntaxException
   * @return site security configuration
   */
  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      SecurityConfig securityConfig =
          SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      if (securityConfig == null)
        securityConfig = new SecurityConfig(null, null);
      jspObject.setObject(securityConfig);
      return buildResponse(null, new URI(configUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Responds with form for updating site security configuration.<br/>
   * Non-HTML requests get a post-only message.
   * 
   * @return response for the update form
   * @throws URISyntaxException
   */
  @Path("/update")
  @GET
  public Response getUpdateSecurityConfig() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Format format = baseContext.getFormat();
      if (format == Format.HTML) {
        SecurityConfig securityConfig =
            SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null)
          securityConfig = new SecurityConfig(null, null);
        jspObject.setObject(securityConfig);
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      // Store the current page for back navigation
      jspObject.getBreadcrumbs().put(
          httpServletRequest.getContextPath() + LOOKUP[5] + LOOKUP[6], LOOKUP[7]);
      return buildResponse(null, new URI(updateSecurityConfigUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Handles update of security configuration.<br/>
   * HTML requests are redirected.
   * 
   * @param securityConfig JSON string representation of a
   *        com.esri.arcgis.portal.admin.core.security.SecurityConfig object
   * @return object with operation success and operation id set
   * @throws URISyntaxException
   * @throws SiteCreationException
   */
  @Path("/update")
  @POST
  public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfig)
      throws URISyntaxException, SiteCreationException {
    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      securityConfig = sanitize(securityConfig);
      SecurityConfig sConfig =
          SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
      if (sConfig == null)
        sConfig = new SecurityConfig(null, null);
      sConfig.setProperties(new JSONObject(securityConfig));
      SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(sConfig);
      JSONObject responseJSON = AdminMacros.createOperationSuccessObject();
      responseJSON.put(LOOKUP[1], 10);
      jspObject.setObject(responseJSON);

      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(LOOKUP[0])).build();
      else {
        return buildResponse(null, new URI(configUrl), jspObject).build();
      }
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Responds with form for updating identity store configuration.<br/>
   * Non-HTML requests get a post-only message.
   * 
   * @return response for the update form
   * @throws URISyntaxException
   */
  @Path("/updateIdentityStore")
  @GET
  public Response getUpdateIdentityStore() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      if (baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig =
            SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null)
          securityConfig = new SecurityConfig(null, null);
        jspObject.setObject(securityConfig);
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      // Store the current page for back navigation
      jspObject.getBreadcrumbs().put(
          httpServletRequest.getContextPath() + LOOKUP[9] + LOOKUP[10], LOOKUP[8]);
      return buildResponse(null, new URI(updateIdentityStoreUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Handles update of identity store configuration.<br/>
   * HTML requests are redirected. An empty store configuration falls back to the built-in store.
   * 
   * @param userStoreConfig JSON string representation of a
   *        com.esri.arcgis.discovery.admin.security.IdentityStoreConfig object
   * @param groupStoreConfig JSON string representation of a
   *        com.esri.arcgis.discovery.admin.security.IdentityStoreConfig object
   * @return object with operation success and operation id set
   * @throws URISyntaxException
   * @throws SiteCreationException
   */
  @Path("/updateIdentityStore")
  @POST
  public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig,
      @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException,
      SiteCreationException {
    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      userStoreConfig = normalizeIdentityStoreConfig(userStoreConfig);
      groupStoreConfig = normalizeIdentityStoreConfig(groupStoreConfig);

      IdentityStoreConfig userStore = null;
      IdentityStoreConfig groupStore = null;
      if (userStoreConfig != null && userStoreConfig.length() > 0)
        userStore = IdentityStoreConfig.fromJSONString(userStoreConfig);
      else
        userStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);

      if (groupStoreConfig != null && groupStoreConfig.length() > 0)
        groupStore = IdentityStoreConfig.fromJSONString(groupStoreConfig);
      else
        groupStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);

      SiteManager.getInstance().getSiteSecurityManager().updateIdentityStore(userStore, groupStore);
      JSONObject responseJSON = AdminMacros.createOperationSuccessObject();
      responseJSON.put(LOOKUP[27], 10);
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(LOOKUP[26])).build();
      else
        jspObject.setObject(responseJSON);
      return buildResponse(null, new URI(configUrl), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Sanitizes a store configuration, keeping one nested value out of sanitizing and putting it
   * back afterwards.
   */
  private String normalizeIdentityStoreConfig(String storeConfig) {
    if (storeConfig == null || storeConfig.isEmpty()) {
      return sanitize(storeConfig);
    } else {
      JSONObject storeConfigJson = new JSONObject(storeConfig);
      if (storeConfigJson.toString().equals(LOOKUP[36])) {
        return "";
      } else {
        if (storeConfigJson.getJSONObject(LOOKUP[28]).has(LOOKUP[33])) {
          String password =
              storeConfigJson.getJSONObject(LOOKUP[30]).getString(LOOKUP[34]);
          storeConfigJson.getJSONObject(LOOKUP[32]).remove(LOOKUP[29]);
          String userStoreConfigSanitized = sanitize(storeConfigJson.toString());
          JSONObject convertedConfig = new JSONObject(userStoreConfigSanitized);
          convertedConfig.getJSONObject(LOOKUP[35]).put(LOOKUP[31], password);
          return convertedConfig.toString();
        }
      }
    }
    return sanitize(storeConfig);
  }

  /**
   * Responds with form for testing identity store configuration.<br/>
   * Non-HTML requests get a post-only message.
   * 
   * @return response for the test form
   * @throws URISyntaxException
   */
  @Path("/testIdentityStore")
  @GET
  public Response getTestIdentityStore() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      if (baseContext.getFormat() == Format.HTML) {
        SecurityConfig securityConfig =
            SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
        if (securityConfig == null)
          securityConfig = new SecurityConfig(null, null);
        jspObject.setObject(securityConfig);
      } else {
        jspObject.setObject(AdminMacros.postOnlyRequest());
      }
      // Store the current page for back navigation
      jspObject.getBreadcrumbs().put(
          httpServletRequest.getContextPath() + LOOKUP[4] + LOOKUP[2], LOOKUP[3]);
      return buildResponse(null, new URI(testIdentityStoreUrl), jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  /**
   * Handles test of identity store configuration.
   * 
   * @param userStoreConfig JSON string representation of a
   *        com.esri.arcgis.discovery.admin.security.IdentityStoreConfig object
   * @param groupStoreConfig JSON string representation of a
   *        com.esri.arcgis.discovery.admin.security.IdentityStoreConfig object
   * @return object with operation success set
   * @throws URISyntaxException
   * @throws SiteCreationException
   */
  @Path("/testIdentityStore")
  @POST
  public Response testIdentityStore(@FormParam("userStoreConfig") String userStoreConfig,
      @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException,
      SiteCreationException {
    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      userStoreConfig = sanitize(userStoreConfig);
      groupStoreConfig = sanitize(groupStoreConfig);

      IdentityStoreConfig userStore = null;
      IdentityStoreConfig groupStore = null;
      if (userStoreConfig != null && userStoreConfig.length() > 0)
        userStore = IdentityStoreConfig.fromJSONString(userStoreConfig);
      if (groupStoreConfig != null && groupStoreConfig.length() > 0)
        groupStore = IdentityStoreConfig.fromJSONString(groupStoreConfig);
      SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupStore, userStore);
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
      if (baseContext.getFormat() == Format.HTML) {
        buildResourceBreadcrumbs();
        jspObject.getBreadcrumbs().put(
            httpServletRequest.getContextPath() + LOOKUP[17] + LOOKUP[11], LOOKUP[15]);
        jspObject.setObject(new SecurityConfig(userStore, groupStore));
        httpServletRequest.setAttribute(LOOKUP[16], LOOKUP[12]);
        httpServletRequest.setAttribute(LOOKUP[13], LOOKUP[14]);
        URI jspUri = new URI(testIdentityStoreUrl);
        return buildResponse(null, jspUri, jspObject).build();
      } else {
        URI jspUri = new URI(testIdentityStoreUrl);
        return buildResponse(null, jspUri, jspObject).build();
      }
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @Override
  public void buildResourceBreadcrumbs() {
    baseContext.getJspObject().getBreadcrumbs()
        .put(httpServletRequest.getContextPath() + LOOKUP[25], LOOKUP[22]);
    baseContext.getJspObject().getBreadcrumbs()
        .put(httpServletRequest.getContextPath() + LOOKUP[24], LOOKUP[23]);
  }

  private static final String[] LOOKUP;
  static {
    String[] LOOKUP_ = new String[37];
    for (int LOOKUPSIZE_ = 0; LOOKUPSIZE_ < LOOKUP_.length; LOOKUPSIZE_++) {
      String LOOKUPVAL = "";
      char[] chars = LOOKUPVAL.toCharArray();
      int i = chars.length, j = 0;
      // XOR each char with a repeating five-value key
      for (; j < i; j++)
        chars[j] ^= (j % 5) != 0 ? (j % 5) != 1 ? (j % 5) != 2 ? (j % 5) != 3 ? 1 : 90 : 8 : 16
            : 12;
      LOOKUP_[LOOKUPSIZE_] = new String(chars).intern();
    }
    LOOKUP = LOOKUP_;
  }
}
