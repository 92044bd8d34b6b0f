/*
 * Serves admin REST endpoints under /system/directories for listing, viewing, registering and
 * editing server directories through the SiteManager's system manager. Handlers take the request's
 * JspObject from baseContext, store a result or a caught exception in it, and pass it to
 * buildResponse with one of the per-endpoint URI fields, or to buildErrorResponse. GET handlers
 * call buildResourceBreadcrumbs and then add their own breadcrumb entries, while POST handlers add
 * none. URI, breadcrumb and message-key text comes from the STRINGS table, filled once by the
 * static initializer through decode. After a successful register or edit a server is stopped, then
 * HTML clients are redirected and other formats get the success message.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.IndexServiceUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
  /**
   * These fields can index STRINGS because the static initializer runs when the class is
   * initialized, before any instance exists; each holds the URI one endpoint hands to
   * buildResponse, with rootUri also used by the non-HTML replies of both POST handlers.
   */
  private String rootUri = ServerDirectoriesResource.STRINGS[17];
  private String registerUri = ServerDirectoriesResource.STRINGS[20];
  private String directoryUri = ServerDirectoriesResource.STRINGS[19];
  private String editUri = ServerDirectoriesResource.STRINGS[18];

  private static final String[] STRINGS;

  static {
    // Fields and handlers refer to entries only by position, so inserting or reordering entries
    // changes which text every endpoint uses.
    STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };
  }

  // Reverses the XOR encoding applied to the string table entries.
  private static String decode(String encoded) {
    // Each character is XORed with a key chosen by its position modulo 5, so the key pattern
    // repeats every five characters; XOR is its own inverse, so the same routine both encodes and
    // decodes.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // For example, index 7 gives 7 % 5 = 2 and uses key 69, while index 10 wraps back to case 0
      // and key 14.
      switch (i % 5) {
        case 0:
          key = 14;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 98;
          break;
        default:
          key = 115;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // The site must be configured before any directory lookup is attempted.
      SiteManager.getInstance().assertSiteConfigured();

      // Process
      String uri = rootUri;
      ServerDirectory[] serverDirs =
          SiteManager.getInstance().getSystemManager().getAllServerDirectories();

      jspObject.setObject(new ServerDirectoryInfos(Arrays.asList(serverDirs),
          STRINGS[15]));

      // Respond
      return buildResponse(null, new URI(uri), jspObject).build();
    } catch (URISyntaxException use) {
      // Only a URISyntaxException is caught here; any other exception leaves the method unhandled.
      jspObject.setObject(use);
      return buildErrorResponse(jspObject).build();
    }
  }

  @GET
  @Path("/register")
  public Response getRegisterDirectory() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      
      jspObject.setObject(AdminMacros.postOnlyRequest());

      // Adds the register page's own crumb after the base crumbs put in place by
      // buildResourceBreadcrumbs.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[12] + STRINGS[11], STRINGS[10]);

      return buildResponse(new EntityTag(""), new URI(registerUri), jspObject).build();
    } catch (URISyntaxException use) {
      jspObject.setObject(use);
      return buildErrorResponse(jspObject).build();
    }
  }

  @POST
  @Path("/register")
  public Response registerDirectory(
      @FormParam("name") String name,
      @FormParam("physicalPath") String physicalPath,
      @FormParam("directoryType") String directoryType,
      @FormParam("description") String description
      ) throws URISyntaxException, SiteCreationException {

    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // Sanitize
      name = sanitize(name);
      physicalPath = sanitize(physicalPath);
      directoryType = sanitize(directoryType);
      // The directory is built next, and directoryType must exactly match a ServerDirectoryType
      // constant name, since Enum.valueOf throws IllegalArgumentException otherwise and
      // NullPointerException on null; the outer catch turns either into an error response.
      description = sanitize(description);
      // Process

      ServerDirectory dir = new ServerDirectory(name, physicalPath,
          ServerDirectoryType.valueOf(directoryType));
      dir.setDescription(description);
      
      // Registration comes before the stop request, so any failure up to here skips stopping the
      // server.
      SiteManager.getInstance().getSystemManager().registerServerDirectory(dir);

      new TomcatController().stopServerAynchronously(10000L);

      JSONObject message = AdminMacros.createOperationSuccessObject();
      message.put(STRINGS[13], 10);
      
      // HTML clients get a 303 See Other redirect to STRINGS[14] and never see this message; other
      // formats receive it rendered against rootUri.
      jspObject.setObject(message);
      

      // Respond
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(STRINGS[14])).build();
      else
        return buildResponse(null, new URI(rootUri), jspObject).build();
      
    } catch (Exception e) {
      // Catching Exception means every failure, including the enum lookup and a
      // SiteCreationException from registration, becomes an error response rather than
      // propagating.
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  @GET
  @Path("/{name}")
  public Response getDirectory(@PathParam("name") String name) throws URISyntaxException {

    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();

      ServerDirectory dir = null;
      try {
        dir = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
        // A missing directory becomes a ResourceNotFoundException, which the outer catch reports
        // through buildErrorResponse like any other failure.
        if (dir == null)
          throw new ResourceNotFoundException();
      } catch (Exception e1) {
        throw e1;
      }

      jspObject.setObject(dir);
      // The crumb key is the context path, STRINGS[16] and the raw path name, and the label is
      // that same name.
      jspObject.getBreadcrumbs()
          .put(httpServletRequest.getContextPath() + STRINGS[16] + name, name);
      // Respond
      return buildResponse(null, new URI(directoryUri), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @GET
  @Path("/{name}/edit")
  public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {

    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {

      jspObject.setObject(AdminMacros.postOnlyRequest());

      ServerDirectory dir = null;
      try {
        // Same lookup rule as getDirectory: a null result is reported as not found.
        dir = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
        if (dir == null)
          throw new ResourceNotFoundException();
      } catch (Exception e1) {
        throw e1;
      }

      jspObject.setObject(dir);
      // Two crumbs follow the base ones: one for the directory itself and one for its edit page,
      // both keyed by the path name.
      jspObject.getBreadcrumbs()
      .put(httpServletRequest.getContextPath() + STRINGS[5] + name, name);
      jspObject.getBreadcrumbs()
          .put(httpServletRequest.getContextPath() + STRINGS[4] + name + "" + STRINGS[2],
              STRINGS[3]);

      return buildResponse(new EntityTag(""), new URI(editUri), jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  @POST
  @Path("/{name}/edit")
  public Response editDirectory(
      @PathParam("name") String name,
      @FormParam("physicalPath") String physicalPath,
      @FormParam("description") String description
      ) throws URISyntaxException {

    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // Sanitize
      physicalPath = sanitize(physicalPath);
      description = sanitize(description);

      // Process
      ServerDirectory dir = null;
      try {
        dir = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
        if (dir == null)
          throw new ResourceNotFoundException();
      } catch (Exception e1) {
        throw e1;
      }

      try {
        // physicalPath is applied unconditionally, while description replaces the stored one only
        // when it is non-null and non-empty, so leaving the field blank keeps the old text.
        dir.setDirectoryPath(physicalPath);
        if (description!=null && !description.isEmpty())
          dir.setDescription(description);        
      } catch (Exception e) {
        throw e;
      }

      // The edited directory is saved before the index service is stopped, so a failed save leaves
      // that service running.
      SiteManager.getInstance().getSystemManager().editDirectory(dir);
      IndexServiceUtil.stopServer(PathFinder.getIndexServiceDir());

      JSONObject message = AdminMacros.createOperationSuccessObject();
      // As in registerDirectory, this message reaches only non-HTML clients; HTML clients are
      // redirected to STRINGS[0] instead.
      message.put(STRINGS[1], 10);
      jspObject.setObject(message);

      // Respond
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(STRINGS[0])).build();
      else
        return buildResponse(null, new URI(rootUri), jspObject).build();
      
    } catch (Exception e) {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  @Override
  public void buildResourceBreadcrumbs() {

    // Adds two fixed crumbs, each keyed by the request's context path plus a STRINGS entry; the
    // GET handlers call this before adding their own entries, and the POST handlers never call it.
    baseContext.getJspObject().getBreadcrumbs()
        .put(httpServletRequest.getContextPath() + 
            STRINGS[9], STRINGS[7]);

    baseContext.getJspObject().getBreadcrumbs()
        .put(httpServletRequest.getContextPath() + 
            STRINGS[6], STRINGS[8]);

  }
}
