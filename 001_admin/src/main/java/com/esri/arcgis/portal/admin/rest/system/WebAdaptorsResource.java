/*
 * Serves the admin REST endpoints under /system/webadaptors for listing, registering, viewing,
 * editing and unregistering web adaptors and for reading and replacing their shared configuration.
 * Each handler takes the request's JspObject from baseContext, fills its breadcrumbs and payload,
 * asks the SystemManager from the SiteManager singleton to do the work, and hands the object to
 * buildResponse or buildErrorResponse. Resource paths, breadcrumb paths, labels, redirect targets
 * and JSON keys all come from the STRINGS table built in the static initializer. GET handlers for
 * state-changing operations return a post-only marker or a preview, and the paired POST handlers
 * do the change.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Each handler returns a built Response and catches its own failures, turning them into an error
 * response instead of letting them reach the container.
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {

    /**
     * These instance fields read STRINGS, which works because static initialization finishes
     * before any instance is created; each is the URI passed to buildResponse by the matching
     * handler.
     */
    private String rootUri = STRINGS[7];
    private String registerUri = STRINGS[8];
    private String webAdaptorUri = STRINGS[9];
    private String editUri = STRINGS[11];
    private String unregisterUri = STRINGS[6];
    
    private String configUri = STRINGS[10];
    private String updateConfigUri = STRINGS[12];

    /**
     * Filled once by the static initializer and only read afterwards; handlers index it directly,
     * so the positions of entries must not change.
     */
    private static final String[] STRINGS;

    // Decodes the string table; each character is XORed with a key that repeats every five positions
    static {
        // Decoded entries keep their positions, so the indexes used throughout the class refer to
        // positions in this array.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        // Decoding writes into a new array of the same length, so an empty entry decodes to an
        // empty string.
        String[] decoded = new String[encoded.length];
        for (int stringIndex = 0; stringIndex < encoded.length; stringIndex++) {
            char[] chars = encoded[stringIndex].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int key;
                // The key depends only on the position within the string, not on which string is
                // decoded; for example, character index 7 gives 7 % 5 = 2 and uses key 41.
                switch (charIndex % 5) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 115;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 125;
                        break;
                }
                // XOR with the same key is its own inverse, so running this loop twice over a
                // string gives back the input.
                chars[charIndex] = (char) (chars[charIndex] ^ key);
            }
            // Interning makes equal decoded texts share one String instance.
            decoded[stringIndex] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
    
    @GET
    public Response getRoot() throws URISyntaxException {
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // Throws if no site is configured; only URISyntaxException is caught below, so any
            // other exception thrown here leaves the method.
            SiteManager.getInstance().assertSiteConfigured();
            String link = rootUri;
    
            WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
    
            // Wraps every registered web adaptor, in the order the SystemManager returns them,
            // together with a value from the string table.
            obj.setObject(new WebAdaptorInfos(Arrays.asList(webAdaptors), STRINGS[20]));
    
            return buildResponse(null, new URI(link), obj).build();
        }catch(URISyntaxException ex){
        
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
        
    }

    @POST
    public Response getRootForm() throws URISyntaxException {
        // POST to the root is answered exactly like GET.
        return getRoot();
    }
    
    @Path("/register")
    @GET
    public Response getRegisterWebAdaptor() throws URISyntaxException {
        
        JspObject obj = baseContext.getJspObject();
         buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            
            // The GET form of register changes nothing; it only returns the post-only marker.
            obj.setObject(AdminMacros.postOnlyRequest());

            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[22] + STRINGS[24], 
                    STRINGS[23]);

            // Unlike the list and config views, this response passes an EntityTag built from an
            // empty string.
            return buildResponse(new EntityTag(""), new URI(registerUri), obj).build();
        }catch(URISyntaxException ex) {
        
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
        
    }
    
    @Path("/register")
    @POST
    public Response registerWebAdaptor(
            @FormParam(value = "webAdaptorURL") String webAdaptorURL,
            @FormParam(value = "machineName") String machineName,
            @FormParam(value = "machineIP") String machineIP,
            @FormParam(value = "description") String description,
            @FormParam(value = "httpPort") int httpPort,
            @FormParam(value = "httpsPort") int httpsPort)
            throws URISyntaxException, SiteCreationException {
        
        JspObject obj = baseContext.getJspObject();
        
        try {
        
            SiteManager.getInstance().assertSiteConfigured();

            // Every text field is passed through sanitize before it reaches the WebAdaptor
            // constructor.
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);

            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);

            // The WebAdaptor is created with its URL, machine name and IP, then given ports and
            // description before it is registered.
            SiteManager.getInstance().getSystemManager().registerWebAdaptor(webAdaptor, true);
            JSONObject jsonObj = AdminMacros.createOperationSuccessObject();
            
            obj.setObject(jsonObj);
            
            // HTML clients get a redirect; the JSON object set above is then only used by non-HTML
            // formats.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(STRINGS[40])).build();
            }
            
            // getRequestURL can be null or empty, and in that case the plain success object set
            // above is kept.
            StringBuffer requestURL = httpServletRequest.getRequestURL();
            try {
                if (requestURL != null && requestURL.length() > 0) {
                    URL url = new URL(requestURL.toString());
                    String protocol = url.getProtocol();

                    // When the request used the protocol named in the string table, the plain
                    // success object is replaced by one that also carries the config's shared key,
                    // the new adaptor's id and its JSON form.
                    if (protocol.equalsIgnoreCase(STRINGS[37])) {
                        WebAdaptorConfig webAdaptorConfig = 
                                SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        
                        if (webAdaptorConfig == null) {
                            // A missing config here is caught by the inner catch, so the adaptor
                            // stays registered while the client receives an error response.
                            throw new ResourceNotFoundException();
                        }

                        jsonObj = AdminMacros.createOperationSuccessObject();
                        jsonObj.put(STRINGS[38], webAdaptorConfig.getSharedKey());
                        jsonObj.put(STRINGS[39], webAdaptor.getId());
                        jsonObj.put(STRINGS[36], webAdaptor.toJSON());
                        obj.setObject(jsonObj);
                    }
                }
            }catch(Exception e) {
                obj.setObject(e);
                return buildErrorResponse(obj).build();
            }

            return buildResponse(null, new URI(rootUri), obj).build();
        }catch(Exception ex) {
        
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }
    
    @Path("/config")
    @GET
    public Response getWebAdaptorConfig() throws URISyntaxException {
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            
            WebAdaptorConfig webAdaptorConfig =
                    SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            // A null config is reported through ResourceNotFoundException, which the catch below
            // turns into an error response.
            if (webAdaptorConfig == null) {
                throw new ResourceNotFoundException();
            }
            obj.setObject(webAdaptorConfig);          

            // The config breadcrumb is added after the section breadcrumbs from
            // buildResourceBreadcrumbs.
            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[18], 
                    STRINGS[19]);

            return buildResponse(null, new URI(configUri), obj).build();
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }

    @Path("/{id}")
    @GET
    public Response webAdaptor(@PathParam(value = "id") String id) throws URISyntaxException {
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        
        WebAdaptor webAdaptor =null;
        try {
            SiteManager.getInstance().assertSiteConfigured();
            
            // A null result means no adaptor has this id and is turned into
            // ResourceNotFoundException.
            webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            obj.setObject(webAdaptor);
            
            // The breadcrumb path ends with the raw id, and the id is also its label.
            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[21] + id, id);

            return buildResponse(null, new URI(webAdaptorUri), obj).build();
        }catch(Exception ex) {
            
            // For JSON, the failure is returned as a normal response whose body is an error object
            // carrying the exception message and the code 404; other formats go through
            // buildErrorResponse.
            if(baseContext.getFormat() == Format.JSON) {
            
                JSONObject json = AdminMacros.createJSONErrorObject(ex.getMessage(), 404, null);
                obj.setObject(json);
                return buildResponse(null, new URI(webAdaptorUri), obj).build();
                
            }else{
        
                obj.setObject(ex);
                return buildErrorResponse(obj).build();
            }
        }
    }
    
    @Path("/{id}")
    @POST
    public Response getWebAdaptor(@PathParam(value = "id") String id) throws URISyntaxException {
        // POST on an adaptor id behaves exactly like GET.
        return webAdaptor(id);
    }
    
    @Path("/config/update")
    @GET
    public Response getUpdateConfig() throws URISyntaxException {
        
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // This handler does not call assertSiteConfigured; HTML gets the current config for an
            // edit form, even when it is null, and other formats get the post-only marker.
            if (baseContext.getFormat() == Format.HTML) {

                WebAdaptorConfig webAdaptorConfig = 
                        SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                obj.setObject(webAdaptorConfig);
            }else{

                obj.setObject(AdminMacros.postOnlyRequest());
            }

            // Two page-specific breadcrumbs follow the section ones, the second built from two
            // table entries joined onto the context path.
            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[16], 
                    STRINGS[14]);

            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[13] + STRINGS[15], 
                    STRINGS[17]);

            return buildResponse(null, new URI(updateConfigUri), obj).build();
            
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }

    @Path("/config/update")
    @POST
    public Response updateConfig(
            @FormParam(value = "webAdaptorsConfig") String config) throws URISyntaxException {
        
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
           
            // The raw form value is sanitized before WebAdaptorConfig.fromJSONString parses it, so
            // a parse failure reaches the catch as an error response.
            config = sanitize(config);

            WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig.fromJSONString(config);
            // The parsed config is passed to updateWebAdaptorConfig; HTML clients are then
            // redirected and other formats get the success object.
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);
            obj.setObject(AdminMacros.createOperationSuccessObject());
            
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(STRINGS[29])).build();
            }
            
            return buildResponse(null, new URI(configUri), obj).build();
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }
    
    @Path("/{id}/edit")
    @GET
    public Response getEditWebAdaptor(@PathParam(value = "id") String id) throws URISyntaxException {
        
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // As with the config update form, HTML gets a preview of the stored adaptor and other
            // formats only get the post-only marker.
            if (baseContext.getFormat() == Format.HTML) {

                WebAdaptor webAdaptor = 
                        SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
                if (webAdaptor == null) {
                    throw new ResourceNotFoundException();
                }
                obj.setObject(webAdaptor);

                obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[4] + id, id);

                // The empty string between id and the suffix adds nothing to the path.
                obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[5] + id + "" + STRINGS[3],
                        STRINGS[2]);
            } else {
                obj.setObject(AdminMacros.postOnlyRequest());
            }

            return buildResponse(new EntityTag(""), new URI(editUri), obj).build();
        }catch(Exception ex) {

            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }

    
    @Path("/{id}/edit")
    @POST
    public Response editWebAdaptor(@PathParam(value = "id") String id, 
            @FormParam(value = "machineName") String machineName,
            @FormParam(value = "machineIP") String machineIP,
            @FormParam(value = "description") String description,
            @FormParam(value = "URL") String url,
            @FormParam(value = "httpPort") int httpPort,
            @FormParam(value = "httpsPort") int httpsPort) throws URISyntaxException {

        JspObject obj = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();

            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            url = sanitize(url);
            
            // A new WebAdaptor is built from the path id and the sanitized form fields, so fields
            // left out of the form are still passed, as null or as the parameter's default int.
            WebAdaptor webAdaptor = new WebAdaptor(id, 
                    machineName, machineIP, description, 
                    url, httpPort, httpsPort);

            SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);
            JSONObject jsonObj = AdminMacros.createOperationSuccessObject();
            // The success object gets one extra numeric entry under a key from the string table.
            jsonObj.put(STRINGS[0], 15);
            obj.setObject(jsonObj);
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(STRINGS[1])).build();
            }
            
            return buildResponse(null, new URI(rootUri), obj).build();
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }
    
    @Path("/{id}/unregister")
    @GET
    public Response getUnregisterWebAdaptor(@PathParam(value = "id") String id) throws URISyntaxException {
        JspObject obj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // The post-only marker set here is replaced below by the adaptor, or by the exception
            // if the lookup fails.
            obj.setObject(AdminMacros.postOnlyRequest());

            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            obj.setObject(webAdaptor);

            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[32] + id, id);
            obj.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[33] + id + "" + STRINGS[30],
                    STRINGS[31]);

            // The GET form only shows the adaptor and adds breadcrumbs; removal happens only in
            // the POST handler.
            return buildResponse(new EntityTag(""), new URI(unregisterUri), obj).build();
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }

    @Path("/{id}/unregister")
    @POST
    public Response unregisterWebAdaptor(@PathParam(value = "id") String id) throws URISyntaxException {
        JspObject obj = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();

            // The adaptor is removed before the success object is built, so any exception from
            // unregisterWebAdaptor produces an error response instead of a success object.
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);
            
            JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
            jsonObject.put(STRINGS[35], 10);
            obj.setObject(jsonObject);
            
            if (baseContext.getFormat() == Format.HTML) {
                // HTML clients are redirected; other formats get the success object with the
                // rootUri resource.
                return Response.seeOther(new URI(STRINGS[34])).build();
            }
            
            return buildResponse(null, new URI(rootUri), obj).build();
        }catch(Exception ex) {
            
            obj.setObject(ex);
            return buildErrorResponse(obj).build();
        }
    }
    
    @Override
    public void buildResourceBreadcrumbs() {
    	// Writes two section-level entries into the request's breadcrumb map, each keyed by the
    	// context path plus a table entry; GET handlers call this before adding their own entries,
    	// while the register, edit and unregister POST handlers do not call it.
    	baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[26], 
                STRINGS[28]);
        
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[25], 
                STRINGS[27]);
    }
    
}
