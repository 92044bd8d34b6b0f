/*
 * Serves the portal's site lifecycle over REST at the root path: a status view, then create, join,
 * delete, export and import of the site, plus a machine health check. GET handlers build a view
 * model in the JspObject taken from baseContext and render it through buildResponse. POST handlers
 * check and sanitize form fields, hand the work to the SiteManager singleton, and answer with a
 * see-other redirect for HTML or a JSON success object for other formats. Delete, export and
 * import first call assertSiteConfigured, and any exception caught is placed in the JspObject and
 * rendered by buildErrorResponse. Create, join and import end by calling
 * TomcatController.stopServerAynchronously.
 */
package com.esri.arcgis.portal.admin.rest.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.CreateNewSiteRequest;
import com.esri.arcgis.portal.admin.core.site.JoinSiteRequest;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.PropertiesConfiguration;

@Path("/")
public class SiteResource extends AdminBaseResource {

	/**
	 * Decoded once when the class loads. Every handler reads it by fixed index, so inserting,
	 * removing or reordering an entry shifts every lookup after it.
	 */
	private static final String[] stringTable = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "" });

	// Reverses the XOR masking applied to each stored literal
	private static String[] decode(String[] encoded) {
		// The result has the same length as the input, and each index maps to the same index, so
		// positions used by the handlers stay valid.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// The mask cycles with a period of five and restarts at position zero for every
				// string. Applying the same XOR twice gives back the input, so one routine serves
				// both directions.
				switch (pos % 5) {
				case 0:
					mask = 23;
					break;
				case 1:
					mask = 72;
					break;
				case 2:
					mask = 107;
					break;
				case 3:
					mask = 14;
					break;
				default:
					mask = 69;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			// Interning lets equal decoded literals share one instance.
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}

	/**
	 * Picks the root view from site state. Not initialized and not configured gives the
	 * not-initialized error. Configured but not initialized gives a 503 with the expected content
	 * path as a request attribute. Initialized with an invalid content directory gives a 503. Only
	 * the healthy case lists four resources with a property value and the site key.
	 */
	@GET
	public Response getRoot() throws URISyntaxException {
		String resourceName = stringTable[24];
		JspObject jspObject = baseContext.getJspObject();
		JSONObject json = new JSONObject();
		// Stays null in every error branch, so only the healthy response carries an entity tag.
		EntityTag entityTag = null;
		if (!SiteManager.getInstance().isSiteInitialized()) {
			if (!SiteManager.getInstance().isSiteConfigured()) {
				resourceName = stringTable[22];
				json = AdminMacros.createJSONErrorObject(AdminLogCode.SITE_NOT_INITIALIZED.message());
				jspObject.getResources().put(stringTable[26], stringTable[19]);
			} else {
				resourceName = stringTable[21];
				try {
					// Reads the same properties file from the config directory that the
					// create-site form uses to suggest default locations.
					String prop = PathFinder.getConfigDir() + File.separator + stringTable[32];
					PropertiesConfiguration props = new PropertiesConfiguration(prop);
					String contentDir = props.getString(stringTable[25]);
					if (contentDir != null && !contentDir.isEmpty()) {
						// A non-empty directory gets a separator appended unless it already ends
						// in the platform separator or '/', which is accepted on every OS. For
						// example, "/data" becomes "/data/" on Unix.
						char lastChar = contentDir.charAt(contentDir.length() - 1);
						if (!(lastChar == File.separatorChar || lastChar == '/')) {
							contentDir += File.separator;
						}
					}
					// An explicit property wins. Otherwise the path is built from the content
					// directory, and if that is null the text "null" becomes part of the path.
					String content = props.getString(stringTable[18]);
					if (content == null || content.isEmpty()) {
						content = contentDir + File.separator + stringTable[33];
					}
					httpServletRequest.setAttribute(stringTable[14], content);
				} catch (Exception e) { }
				json = AdminMacros.createJSONErrorObject(AdminLogCode.SITE_UNAVAILABLE.message(), 503, null);
				jspObject.getResources().put(stringTable[15], stringTable[29]);
			}
		} else if (!SiteManager.getInstance().validateContentDirectory()) {
			resourceName = stringTable[20];
			json = AdminMacros.createJSONErrorObject(AdminLogCode.SITE_UNAVAILABLE.message(), 503, null);
			jspObject.getResources().put(stringTable[36], stringTable[30]);
		} else {
			// Read before the JSON is built, so the key is included only once the content
			// directory has passed validation.
			String siteKey = SiteManager.getInstance().getSiteKey();
			JSONArray resources = new JSONArray();
			resources.put(stringTable[16]);
			resources.put(stringTable[31]);
			resources.put(stringTable[34]);
			resources.put(stringTable[23]);
			json.put(stringTable[17], resources);
			json.put(stringTable[27], AdminProperties.get(stringTable[28]));
			json.put(stringTable[35], siteKey);
			entityTag = new EntityTag("");
		}
		jspObject.setObject(json);
		// Each branch has already set resourceName, which becomes the relative URI of the view to
		// render.
		return buildResponse(entityTag, new URI(resourceName), jspObject).build();
	}

	/**
	 * Shows the create-site form unless the site is both initialized and configured. In that case
	 * it renders an error view instead.
	 */
	@Path("/createNewSite")
	@GET
	public Response getCreateNewSite() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		if (SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured()) {
			jspObject.setObject(AdminMacros.createJSONErrorObject(AdminLogCode.SITE_CONFIGURED.message()));
			return buildResponse(new EntityTag(""), new URI(stringTable[67]), jspObject).build();
		} else {
			try {
				// Any exception in this block leaves the JspObject without the defaults object,
				// but the form view is still rendered below.
				String prop = PathFinder.getConfigDir() + File.separator + stringTable[68];
				PropertiesConfiguration props = new PropertiesConfiguration(prop);
				String contentDirectory = props.getString(stringTable[73]);
				if (contentDirectory != null && !contentDirectory.isEmpty()) {
					char lastChar = contentDirectory.charAt(contentDirectory.length() - 1);
					if (!(lastChar == File.separatorChar || lastChar == '/')) {
						contentDirectory += File.separator;
					}
				}
				// The folder checked for existing content falls back to a child of the configured
				// content directory when its own property is absent.
				String folders = props.getString(stringTable[74]);
				if (folders == null || folders.isEmpty()) {
					folders = contentDirectory + File.separator + stringTable[64];
				}
				File demo = new File(folders);
				String[] demoDir = demo.list();
				// File.list returns null when the path is not a readable directory, so a missing
				// folder and an empty folder both give false.
				boolean contentExists = demoDir != null && demoDir.length > 0;
				// The content and analytics defaults append their table entry straight to
				// contentDirectory, which already ends with a separator when it is non-empty.
				String content = props.getString(stringTable[61]);
				if (content == null || content.isEmpty()) {
					content = contentDirectory + stringTable[65];
				}
				String analytics = props.getString(stringTable[62]);
				if (analytics == null || analytics.isEmpty()) {
					analytics = contentDirectory + stringTable[59];
				}
				if (OSUtil.isWindows()) {
					content = content.replace("", "");
					analytics = analytics.replace("", "");
				}
				// Exposes the chosen content path to the rendering page as well as in the JSON
				// object.
				httpServletRequest.setAttribute(stringTable[60], content);
				JSONObject object = new JSONObject();
				object.put(stringTable[72], content);
				object.put(stringTable[70], analytics);
				object.put(stringTable[66], contentExists);
				jspObject.setObject(object);
			} catch (Exception e) { }
			// Added after the try, so the breadcrumb is present even when reading the defaults
			// failed.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + stringTable[63], stringTable[71]);

			Response resp = buildResponse(new EntityTag(""), new URI(stringTable[69]), jspObject).build();
			return resp;
		}
	}

	/**
	 * Creates the site with an initial administrator. Any failure inside the try is rendered as an
	 * error and skips the server stop.
	 */
	@Path("/createNewSite")
	@POST
	public Response createNewSite(@FormParam("username") String userName, @FormParam("password") String password,
			@FormParam("fullname") String fullName, @FormParam("firstname") String firstName, @FormParam("lastname") String lastName,
			@FormParam("email") String email, @FormParam("description") String description,
			@FormParam("securityQuestionIdx") @DefaultValue("1") int securityQuestionIdx,
			@FormParam("securityQuestionAns") String securityQuestionAns, @FormParam("contentDir") String contentDir)
			throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		Response resp;
		try {
			// Validation runs on the raw values before sanitizing. The password is checked but
			// passed on unsanitized.
			assertAlphaNumericStrings(userName, stringTable[7]);
			assertAlphaNumericStrings(password, stringTable[6]);
			userName = sanitize(userName);
			fullName = sanitize(fullName);
			email = sanitize(email);
			description = sanitize(description);
			CreateNewSiteRequest createNewSiteRequest = new CreateNewSiteRequest();
			User user = new User();
			// Each name part is sanitized only when supplied.
			if (firstName != null) {
				firstName = sanitize(firstName);
				user.setFirstName(firstName);
			}
			if (lastName != null) {
				lastName = sanitize(lastName);
				user.setLastName(lastName);
			}
			// When both name parts are given, their joined form replaces any supplied full name.
			// For example, "Ann" and "Lee" give "Ann Lee".
			if (firstName != null && lastName != null) {
				fullName = firstName + " " + lastName;
			}
			user.setUsername(userName).setPassword(password).setEmail(email);
			user.setFullName(fullName).setDescription(description).setSecurityQuestionIdx(securityQuestionIdx);
			user.setSecurityQuestionAnswer(securityQuestionAns);
			createNewSiteRequest.setInitialAdminUser(user);
			// A form-supplied directory is used as given. Otherwise the directory comes from the
			// properties file, or from the Tomcat property joined with a fixed child name.
			if (contentDir != null) {
				createNewSiteRequest.setContentDir(contentDir);
			} else {
				String prop = PathFinder.getConfigDir() + File.separator + stringTable[1];
				PropertiesConfiguration props = new PropertiesConfiguration(prop);
				contentDir = props.getString(stringTable[8]);
				if (contentDir == null || contentDir.isEmpty()) {
					String tomcat = props.getString(stringTable[0]);
					contentDir = tomcat + File.separator + stringTable[2];
				}
				createNewSiteRequest.setContentDir(contentDir);
			}
			// The admin URL wraps the lowercased fully qualified local host name between two table
			// entries.
			String adminURL = stringTable[4] + StringUtil.normalize(IPUtil.getFQLocalHost(), StringUtil.NormalizationType.LOWER) + stringTable[3];
			createNewSiteRequest.setAdminURL(adminURL);
			// Runs before any response is built, so a failure here goes to the catch and never
			// reaches the stop below.
			SiteManager.getInstance().createNewSite(createNewSiteRequest);
			// HTML clients are redirected, while other formats get a success object that also
			// carries a numeric field set to 20.
			if (baseContext.getFormat() == Format.HTML) {
				resp = Response.seeOther(new URI("")).build();
			} else {
				JSONObject message = AdminMacros.createOperationSuccessObject();
				message.put(stringTable[5], 20);
				jspObject.setObject(message);
				resp = buildResponse(null, new URI(""), jspObject).build();
			}
		} catch (Exception ex) {
			jspObject.setObject(ex);
			return buildErrorResponse(jspObject).build();
		}
		// Reached only after a successful create, once the response object already exists.
		new TomcatController().stopServerAynchronously(20000L);
		return resp;
	}

	/**
	 * Mirrors getCreateNewSite: an already initialized and configured site gets an error view
	 * instead of the join form.
	 */
	@Path("/joinSite")
	@GET
	public Response getJoinSite() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		if (SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured()) {
			jspObject.setObject(AdminMacros.createJSONErrorObject(AdminLogCode.SITE_CONFIGURED.message()));
			return buildResponse(new EntityTag(""), new URI(stringTable[40]), jspObject).build();
		}
		jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + stringTable[43], stringTable[41]);
		Response resp = buildResponse(new EntityTag(""), new URI(stringTable[42]), jspObject).build();
		return resp;
	}

	@Path("/joinSite")
	@POST
	public Response joinSite(@FormParam("machineAdminUrl") String machineAdminUrl, @FormParam("username") String userName, @FormParam("password") String password,
			@FormParam("contentdir") String contentDir)
			throws URISyntaxException, SiteCreationException, PortalException {
		JspObject jspObject = baseContext.getJspObject();
		// These checks run outside the try, so their exceptions leave the method through its
		// throws clause instead of going through buildErrorResponse.
		assertAlphaNumericStrings(userName, stringTable[39]);
		assertAlphaNumericStrings(password, stringTable[37]);
		userName = sanitize(userName);
		// Unlike createNewSite, the password is sanitized here before it is stored in the request.
		password = sanitize(password);
		JoinSiteRequest joinSiteRequest = new JoinSiteRequest();
		joinSiteRequest.setMachineAdminUrl(machineAdminUrl);
		joinSiteRequest.setUserName(userName);
		joinSiteRequest.setPassword(password);
		// Passed through unchecked and may be null.
		joinSiteRequest.setContentDir(contentDir);
		try {
			SiteManager.getInstance().joinSite(joinSiteRequest);
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
		Response resp;
		// A successful join answers the same way as a create: a redirect for HTML, otherwise a
		// success object with the numeric field set to 20, then the server stop.
		if (baseContext.getFormat() == Format.HTML) {
			resp = Response.seeOther(new URI("")).build();
		} else {
			JSONObject message = AdminMacros.createOperationSuccessObject();
			message.put(stringTable[38], 20);
			jspObject.setObject(message);
			resp = buildResponse(null, new URI(""), jspObject).build();
		}
		new TomcatController().stopServerAynchronously(20000L);
		return resp;
	}

	@Path("/deleteSite")
	@GET
	public Response getDeleteSite() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			// When this throws, the catch renders the error in place of the confirmation page.
			SiteManager.getInstance().assertSiteConfigured();
			// Marks the page as a POST-only operation, so the GET shows a confirmation and does
			// not delete anything.
			jspObject.setObject(AdminMacros.postOnlyRequest());
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[45], stringTable[46]);
			return buildResponse(new EntityTag(""), new URI(stringTable[47]), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	/**
	 * Deletes the site only after the configured check passes. Any exception is turned into an
	 * error response.
	 */
	@Path("/deleteSite")
	@POST
	public Response deleteSite(@PathParam("id") String id) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			id = sanitize(id);
			SiteManager.getInstance().deleteSite();
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI("")).build();
			} else {
				return buildResponse(null, new URI(stringTable[44]), jspObject).build();
			}
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/exportSite")
	@GET
	public Response getExportSite() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager instance = SiteManager.getInstance();
			instance.assertSiteConfigured();
			jspObject.setObject(AdminMacros.postOnlyRequest());
			// Only a standby machine in an HA site is refused. Non-HTML callers get an error
			// object in place of the POST-only marker.
			if (instance.isPortalHASite() && instance.isStandbyMachine()) {
				if (baseContext.getFormat() == Format.HTML) {
					return buildResponse(null, new URI(stringTable[55]), jspObject).build();
				} else {
					jspObject.setObject(AdminMacros.createJSONErrorObject(AdminLogCode.EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA.message()));
					return buildResponse(null, new URI(stringTable[57]), jspObject).build();
				}
			}
			// Reached for non-HA sites and for the primary machine of an HA site.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[56], stringTable[54]);
			return buildResponse(new EntityTag(""), new URI(stringTable[58]), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/exportSite")
	@POST
	public Response exportSite(@FormParam("location") String location) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			location = sanitize(location);
			// SiteManager returns only the created file name. The full path is rebuilt below from
			// the sanitized location.
			String fileCreated = SiteManager.getInstance().exportSite(location);
			String file = null;
			// With a null location no path is reported, and the response keeps the plain success
			// object set just below.
			if (location != null) {
				File exportFile = new File(location + File.separator + fileCreated);
				file = exportFile.getCanonicalPath();
			}
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			// Replaces the plain success object with one that also carries the canonical export
			// path.
			if (file != null) {
				JSONObject object = AdminMacros.createOperationSuccessObject();
				object.put(stringTable[48], file);
				jspObject.setObject(object);
			}
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI("")).build();
			} else {
				return buildResponse(null, new URI(stringTable[49]), jspObject).build();
			}
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/importSite")
	@GET
	public Response getImportSite() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager instance = SiteManager.getInstance();
			instance.assertSiteConfigured();
			jspObject.setObject(AdminMacros.postOnlyRequest());
			buildResourceBreadcrumbs();
			// Any HA site is refused, not only a standby machine as with export.
			if (instance.isPortalHASite()) {
				if (baseContext.getFormat() == Format.HTML) {
					return buildResponse(null, new URI(stringTable[10]), jspObject).build();
				} else {
					jspObject.setObject(AdminMacros.createJSONErrorObject(AdminLogCode.IMPORT_NOT_ALLOWED_IN_HA.message()));
					return buildResponse(null, new URI(stringTable[9]), jspObject).build();
				}
			}
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + stringTable[13], stringTable[12]);
			return buildResponse(new EntityTag(""), new URI(stringTable[11]), jspObject).build();
		} catch (Exception ex) {
			jspObject.setObject(ex);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/importSite")
	@POST
	public Response importSite(@FormParam("location") String location) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			location = sanitize(location);
			// The stop is scheduled right after a successful import, before the response is built.
			SiteManager.getInstance().importSite(location);
			new TomcatController().stopServerAynchronously(20000L);
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI("")).build();
			} else {
				return buildResponse(null, new URI(stringTable[50]), jspObject).build();
			}
		} catch (Exception ex) {
			jspObject.setObject(ex);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/healthCheck")
	@GET
	public Response healthCheck() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			// An unhealthy machine throws inside the try, so it reaches the same catch and error
			// response as any other failure.
			if (SiteManager.getInstance().getPortalMachineManager().checkMachineHealth()) {
				try {
					// If the host name cannot be resolved, the attribute is left unset and the
					// check still reports success.
					String fqlocalHost = IPUtil.getFQLocalHost();
					httpServletRequest.setAttribute(stringTable[51], fqlocalHost);
				} catch (Exception e) { }
				jspObject.setObject(AdminMacros.createOperationSuccessObject());
				return buildResponse(null, new URI(stringTable[53]), jspObject).build();
			} else
				throw new PortalException(stringTable[52]);
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	/**
	 * Has no body, so the breadcrumb calls in this class add nothing. Breadcrumbs come only from
	 * the explicit puts in each handler.
	 */
	@Override
	public void buildResourceBreadcrumbs() {
	}
}
