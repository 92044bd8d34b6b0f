/*
 * Serves the portal administration endpoints under /federation/servers for listing, federating,
 * validating, updating and unfederating servers. Each handler takes the request's JspObject from
 * baseContext and fills it with a model object and breadcrumbs. It then passes that object, with a
 * view URI, to buildResponse, or, with the caught exception, to buildErrorResponse. The work is
 * delegated to the server federation manager reached through the SiteManager singleton. The GET
 * endpoints for federate, update and unfederate only render a page; the matching POST endpoints
 * change state and answer HTML clients with a 303 redirect instead of a rendered body.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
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
import javax.ws.rs.core.Response;

@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {
	
	/**
	 * The constructor reads the static traceEnabled flag and inverts it whenever
	 * SiteManager.traceCounter is nonzero. Because the flag is static, every construction while
	 * the counter is nonzero flips it again for all instances, so two such constructions in a row
	 * restore the original value.
	 */
	public ServerFederationResource() {
		super();
		boolean flag = traceEnabled;
		if (SiteManager.traceCounter != 0) {
			traceEnabled = !flag;
		}
	}

	/**
	 * Lists all registered servers as a Servers model rendered with the defaultUri view. Only
	 * URISyntaxException is caught here, while the other handlers catch every Exception, so
	 * anything else thrown by assertSiteConfigured or the federation manager propagates to the
	 * framework.
	 */
	@GET
	public Response getRoot() throws URISyntaxException {
		// Every path through the try or catch assigns this builder before build() is called, so
		// the null initial value is never dereferenced.
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			Server servers[] = SiteManager.getInstance().getServerFederationManager().getRegisteredServers();
			// The registered array is wrapped as a fixed-size list view, so the Servers model
			// reads the manager's array contents directly.
			Servers s = new Servers(Arrays.asList(servers),strings[16]);
			jspObject.setObject(s);
			responseBuilder = this.buildResponse(null, new URI(this.defaultUri), jspObject);
		} catch (URISyntaxException urise) {
			jspObject.setObject(urise);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * A GET on the federate operation does not federate anything; it marks the request as
	 * post-only and renders the federate form with an extra breadcrumb for this page.
	 */
	@Path("/federate")
	@GET
	public Response getFederateServer() throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			jspObject.setObject(AdminMacros.postOnlyRequest());
			// Breadcrumb keys are prefixed with the servlet context path so the links resolve when
			// the application is deployed under a non-root path.
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[9], strings[8]);
			responseBuilder = this.buildResponse(null, new URI(this.federateUri), jspObject);
		} catch (URISyntaxException urise) {
			jspObject.setObject(urise);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Federates a server from the submitted URLs and credentials and returns a success object that
	 * carries the new server's id. All four form values are passed to federateServer as received,
	 * with no checking here; null or empty values are left to the manager to reject.
	 */
	@Path("/federate")
	@POST
	public Response postFederateServer(
			@FormParam("url") final String url,
			@FormParam("adminUrl") final String adminUrl,
			@FormParam("username") final String username,
			@FormParam("password") final String password) throws URISyntaxException, SiteCreationException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			final Server server = SiteManager.getInstance().getServerFederationManager().federateServer(url, adminUrl, username, password);			
			JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
			jsonObject.put(strings[31], server.getId());
			jspObject.setObject(jsonObject);
			// HTML clients get a 303 See Other redirect so that refreshing the resulting page does
			// not resubmit the form; other formats get the success object rendered with the
			// default view.
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[30])).build();
			} else {
				responseBuilder = this.buildResponse(null, new URI(this.defaultUri), jspObject);
			}
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Validates every federated server and renders the result; unlike most handlers here it calls
	 * no assertSiteConfigured before contacting the manager.
	 */
	@Path("/validate")
	@GET
	public Response getValidateAllServers() throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			jspObject.setObject(SiteManager.getInstance().getServerFederationManager().validateAllServers());
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[11], strings[10]);
			responseBuilder = this.buildResponse(null, new URI(this.validateAllUri), jspObject);
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Shows one server looked up by its path id. An unknown id yields null, which is turned into a
	 * ResourceNotFoundException so that the shared catch block renders it like any other failure.
	 */
	@Path("/{id}")
	@GET
	public Response getServer(@PathParam("id") final String id) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}
			jspObject.setObject(server);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[7] + id, id);
			responseBuilder = this.buildResponse(null, new URI(this.serverUri), jspObject);
		} catch (Exception e) {
			jspObject.setObject(e);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Looks the server up first so that an unknown id fails as not-found before validateServer is
	 * called, then adds breadcrumbs for the server page and its validate page.
	 */
	@Path("/{id}/validate")
	@GET
	public Response getValidateServer(@PathParam("id") final String id) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}
			jspObject.setObject(SiteManager.getInstance().getServerFederationManager().validateServer(server));
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[25] + id, id);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[28] + id + strings[26], strings[27]);
			responseBuilder = this.buildResponse(null, new URI(this.validateServerUri), jspObject);
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Renders the update form for an existing server; an unknown id is reported through the same
	 * not-found path as getServer.
	 */
	@Path("/{id}/update")
	@GET
	public Response getUpdateFederatedServer(@PathParam("id") final String id) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			jspObject.setObject(AdminMacros.postOnlyRequest());
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}
			jspObject.setObject(server);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[19] + id, id);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[18] + id + strings[20], strings[17]);
			responseBuilder = this.buildResponse(null, new URI(this.updateUri), jspObject);
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Applies the submitted hosting flag and role to an existing server. Both values are forwarded
	 * as raw strings; any parsing or validation happens inside updateFederatedServer.
	 */
	@Path("/{id}/update")
	@POST
	public Response postUpdateFederatedServer(
			@PathParam("id") final String id, 
			@FormParam("isHosted") final String isHosted, 
			@FormParam("serverRole") final String serverRole) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}
			SiteManager.getInstance().getServerFederationManager().updateFederatedServer(server, isHosted, serverRole);			
			final JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
			jsonObject.put(strings[32], server.getId());
			jspObject.setObject(jsonObject);
			if (baseContext.getFormat() == Format.HTML) {
				// The redirect target ends with the id, so HTML clients land back on the page of
				// the server that was just updated.
				return Response.seeOther(new URI(strings[33] + id)).build();
			} else {
				responseBuilder = this.buildResponse(null, new URI(this.defaultUri), jspObject);
			}
		} catch (Exception e) {
			jspObject.setObject(e);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Renders the unfederate confirmation page for an existing server without changing anything;
	 * the change happens only in the POST handler.
	 */
	@Path("/{id}/unfederate")
	@GET
	public Response getUnfederateServer(@PathParam("id") final String id) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			jspObject.setObject(AdminMacros.postOnlyRequest());
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}
			jspObject.setObject(server);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[15] + id, id);
			jspObject.getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[13] + id + strings[14], strings[12]);
			responseBuilder = this.buildResponse(null, new URI(this.unfederateUri), jspObject);
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Removes the server from federation. Unlike the federate and update POSTs, the success object
	 * carries no server id, since the server no longer belongs to the federation.
	 */
	@Path("/{id}/unfederate")
	@POST
	public Response postUnfederateServer(@PathParam("id") final String id) throws URISyntaxException {
		Response.ResponseBuilder responseBuilder = null;
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			final Server server = SiteManager.getInstance().getServerFederationManager().getServer(id);
			if (server == null) {
				throw new ResourceNotFoundException();
			}			
			SiteManager.getInstance().getServerFederationManager().unfederateServer(server);			
			final JSONObject jsonObject = AdminMacros.createOperationSuccessObject();			
			jspObject.setObject(jsonObject);
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[29])).build();
			} else {
				responseBuilder = this.buildResponse(null, new URI(this.defaultUri), jspObject);
			}
		} catch (Exception exc) {
			jspObject.setObject(exc);
			responseBuilder = this.buildErrorResponse(jspObject);
		}
		return responseBuilder.build();
	}

	/**
	 * Adds the two breadcrumbs shared by every page of this resource. Only the GET handlers call
	 * it, before adding their own crumbs; the POST handlers skip it because they redirect or
	 * return data. When traceEnabled is true at entry, each call also increments the static
	 * SiteManager.traceCounter.
	 */
	@Override
	public void buildResourceBreadcrumbs() {		
		boolean flag = traceEnabled;
		baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[23], strings[21]);
		baseContext.getJspObject().getBreadcrumbs().put(this.httpServletRequest.getContextPath() + strings[24], strings[22]);		
		if (flag) {
			SiteManager.traceCounter++;
		}
	}

	/**
	 * Static and public, so the value is shared by every instance and can be changed from outside
	 * this class; the constructor and buildResourceBreadcrumbs both read it.
	 */
	public static boolean traceEnabled;	
	/**
	 * Holds 34 resource strings used as view URIs, breadcrumb paths and labels, redirect targets
	 * and JSON keys; entries are addressed only by index.
	 */
	private static final String[] strings;

	static {
		// Resource strings are stored XOR-encoded and decoded once at class load
		String[] decoded = new String[34];
		// Each slot is filled at class load, before any instance field initializer runs, so the
		// URI fields below never read a null entry.
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("");
		}
		strings = decoded;
	}

	/**
	 * Each character is XORed with one of five keys chosen by its index modulo 5, so the key
	 * pattern repeats every five characters; for example, index 7 uses the key for remainder 2.
	 * Applying the same XOR twice restores a character, and an empty input returns an empty
	 * string.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 17;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 48;
					break;
			}
			// The cast back to char is needed because XOR on chars yields an int; with keys below
			// 128, only the low bits of each character change.
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the canonical String instance, so equal entries in the table share one
		// object.
		return new String(chars).intern();
	}

	/**
	 * Each field names the view passed to buildResponse by one handler; defaultUri serves the root
	 * listing and the non-HTML replies of all three POST handlers.
	 */
	private String defaultUri = strings[1];
	private String federateUri = strings[6];
	private String validateAllUri = strings[4];
	private String serverUri = strings[3];
	private String validateServerUri = strings[2];
	private String unfederateUri = strings[0];
	private String updateUri = strings[5];
}
