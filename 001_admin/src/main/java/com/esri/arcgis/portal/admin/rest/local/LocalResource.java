/*
 * Serves /local endpoints that change configuration on this machine only, each delegating to a
 * SiteManager sub-manager method whose name ends in Local. Most handlers assert the site is
 * configured, pass string inputs through sanitize, build a config object, apply it, then either
 * redirect HTML clients or render a success object; any exception becomes an error response.
 * Changes followed by a restart schedule an asynchronous server stop only after the change is
 * applied. Response URIs, JSON keys and messages are read by index from the static lookupStrings
 * table filled once at class load, while restartToggle and SiteManager.breadcrumbCounter hold
 * static state shared across requests.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The resource is for making local configuration changes.
 */
@Path("/local")
public class LocalResource extends AdminBaseResource {

	/**
	 * Registers a web adaptor from form fields. HTML clients get a redirect. For other clients,
	 * when the request URL's protocol matches lookupStrings[3], the reply also carries the web
	 * adaptor config's shared key, the new adaptor's id and its JSON, under the URI
	 * lookupStrings[0] instead of the fallback lookupStrings[4].
	 */
	@POST
	@Path("/registerWebAdaptor")
	// Server Rest API - Local register web adaptor
	public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			// Any exception from this check reaches the outer catch and becomes an error response
			// before anything is registered.
			SiteManager.getInstance().assertSiteConfigured();
			webAdaptorURL = sanitize(webAdaptorURL);
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);
			// This constructor takes only URL, machine name and IP, so ports and description are
			// set on the object afterwards.
			WebAdaptor wa = new WebAdaptor(webAdaptorURL, machineName, machineIP);
			wa.setHttpPort(httpPort);
			wa.setHttpsPort(httpsPort);
			wa.setDescription(description);
			// The second argument is fixed to true here, while editWebAdaptor forwards its
			// clearCache flag in the same position.
			SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(wa, true);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				// Response.seeOther builds an HTTP 303 with only a Location header, so the success
				// object set just above is not sent in this response.
				return Response.seeOther(new URI(lookupStrings[2])).build();
			}

			// When getRequestURL gives null or an empty buffer, the protocol check is skipped and
			// the plain success reply at the end is used.
			StringBuffer url = httpServletRequest.getRequestURL();
			if (url != null && url.length() > 0) {
				try {
					// A malformed request URL throws here and the inner catch returns an error
					// response rather than falling through to the plain reply.
					URL u = new URL(url.toString());
					String prot = u.getProtocol();
					if (prot.equalsIgnoreCase(lookupStrings[3])) {
						WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
						// Without a web adaptor config there is no shared key to return, so this
						// path is reported as an error through the inner catch.
						if (wac == null) {
							throw new ResourceNotFoundException();
						}

						// A fresh success object replaces the one set earlier, so the key, id and
						// adaptor JSON are sent only on this path.
						JSONObject ret = AdminMacros.createOperationSuccessObject();
						ret.put(lookupStrings[5], wac.getSharedKey());
						ret.put(lookupStrings[1], wa.getId());
						ret.put(lookupStrings[6], wa.toJSON());
						jsp.setObject(ret);
						return buildResponse(null, new URI(lookupStrings[0]), jsp).build();
					}
				} catch (Exception e) {
					jsp.setObject(e);
					return buildErrorResponse(jsp).build();
				}
			}

			// Reached when the request URL is missing or its protocol does not match
			// lookupStrings[3].
			return buildResponse(null, new URI(lookupStrings[4]), jsp).build();

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces a web adaptor's settings by id using a fully built WebAdaptor, forwards clearCache
	 * unchanged, and adds the number 15 under key lookupStrings[43] to the success reply. No
	 * server stop is scheduled.
	 */
	@POST
	@Path("/editWebAdaptor")
	// Server Rest API - Local edit web adaptor
	public Response editWebAdaptor(@FormParam("id") String id, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("URL") String URL, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort, @FormParam("clearCache") boolean clearCache) throws URISyntaxException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);
			URL = sanitize(URL);

			// This seven-argument constructor takes every field at once, unlike
			// registerWebAdaptor, which sets ports and description after construction.
			WebAdaptor wa = new WebAdaptor(id, machineName, machineIP, description, URL, httpPort, httpsPort);

			SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(wa, clearCache);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[43], 15);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[42])).build();
			}
			return buildResponse(null, new URI(lookupStrings[44]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Removes the web adaptor with the given id and reports success with 10 under key
	 * lookupStrings[29]; no server stop is scheduled here.
	 */
	@POST
	@Path("/unregisterWebAdaptor")
	public Response unregisterWebAdaptor(@FormParam("id") String id) throws URISyntaxException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[29], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[30])).build();
			}
			return buildResponse(null, new URI(lookupStrings[31]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Updates one server directory from its JSON form. The null check comes before the site check,
	 * so a missing form field is reported as not found even on an unconfigured site.
	 */
	@POST
	@Path("/editDirectory")
	// Server Rest API - Local edit directory
	public Response editDirectory(@FormParam("serverDirectory") String sd) throws URISyntaxException {
		JspObject jsp = baseContext.getJspObject();
		try {
			if (sd == null) {
				throw new ResourceNotFoundException();
			}
			SiteManager.getInstance().assertSiteConfigured();
			// A parse failure here reaches the catch before editDirectoryLocal, so nothing is
			// changed.
			ServerDirectory directory = ServerDirectory.fromJSONString(sd);
			SiteManager.getInstance().getSystemManager().editDirectoryLocal(directory);
			// Only a non-INDEX directory change schedules a server stop; an INDEX change is
			// applied without one. If getDirectoryType() returned null, calling equals on it would
			// throw and the catch would report an error after the edit was already applied.
			if (!directory.getDirectoryType().equals(ServerDirectoryType.INDEX)) {
				// Delay passed to stopServerAynchronously. Most restart-scheduling handlers here
				// pass 10000, while deleteHASite, restore, rollbackHA and restartWebApps pass
				// 20000.
				final long delay = 10000L;
				TomcatController tc = new TomcatController();
				tc.stopServerAynchronously(delay);
			}
			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[26], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[25])).build();
			}
			return buildResponse(null, new URI(lookupStrings[24]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Sets the database admin username and password. Both values must pass
	 * assertAlphaNumericStrings, each with its own lookupStrings entry, before the site check
	 * runs; only the username then goes through sanitize.
	 */
	@POST
	@Path("/updateDataBaseAdminAccount")
	// Server Rest API - Local update database account
	public Response updateAdminAccount(@FormParam("username") String username, @FormParam("password") String password) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			assertAlphaNumericStrings(username, lookupStrings[35]);
			assertAlphaNumericStrings(password, lookupStrings[36]);

			SiteManager.getInstance().assertSiteConfigured();

			username = sanitize(username);

			// The server stop is scheduled only after this call returns. If it throws, the catch
			// returns an error and no stop is scheduled.
			SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);

			final long delay = 10000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[34], 10);
			jsp.setObject(obj);
			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[33])).build();
			}
			return buildResponse(null, new URI(lookupStrings[32]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces the user and group identity stores together. A null or empty config for either side
	 * falls back to a BUILTIN store with null extra arguments, so posting neither field sets both
	 * stores to BUILTIN.
	 */
	@POST
	@Path("/updateIdentityStore")
	// Server Rest API - Local update identity store
	public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			userStoreConfig = sanitize(userStoreConfig);
			groupStoreConfig = sanitize(groupStoreConfig);

			IdentityStoreConfig userStore = null;
			IdentityStoreConfig roleStore = null;

			// The null and empty check runs on the sanitized value, so it sees whatever sanitize
			// returns.
			if (userStoreConfig != null && userStoreConfig.length() > 0) {
				userStore = IdentityStoreConfig.fromJSONString(userStoreConfig);
			} else {
				userStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}

			if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
				roleStore = IdentityStoreConfig.fromJSONString(groupStoreConfig);
			} else {
				roleStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}

			// Both configs are parsed before this single call, so a parse failure in either one
			// reaches the catch with neither store updated.
			SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStore, roleStore);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[11], 10);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[10])).build();
			}
			jsp.setObject(obj);
			return buildResponse(null, new URI(lookupStrings[12]), jsp).build();

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Applies the posted JSON with setProperties to the current SecurityConfig, or to a new one
	 * built from two nulls when none exists, then writes the whole object back. No server stop is
	 * scheduled.
	 */
	@POST
	@Path("/updateSecurityConfig")
	// Server Rest API - Local update security configuration
	public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			securityConfigJson = sanitize(securityConfigJson);
			SecurityConfig sc = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();

			if (sc == null) {
				sc = new SecurityConfig(null, null);
			}

			// A parse failure here reaches the catch before updateSecurityConfigLocal, so nothing
			// is written.
			JSONObject json = new JSONObject(securityConfigJson);
			sc.setProperties(json);

			SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(sc);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[38], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[39])).build();
			}
			return buildResponse(null, new URI(lookupStrings[37]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces the token configuration from its string form, then schedules a server stop with
	 * delay 10000. A failure in the constructor or the update skips the stop.
	 */
	@POST
	@Path("/updateTokenConfig")
	// Server Rest API - Local update token configuration
	public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfig) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			tokenConfig = sanitize(tokenConfig);

			TokenConfig tc = new TokenConfig(tokenConfig);
			SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(tc);

			final long delay = 10000L;
			TomcatController tomcat = new TomcatController();
			tomcat.stopServerAynchronously(delay);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[60], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[62])).build();
			}
			return buildResponse(null, new URI(lookupStrings[61]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces indexer settings from their string form and schedules a server stop once
	 * updateIndexerInfoLocal returns, reporting 10 under key lookupStrings[21].
	 */
	@POST
	@Path("/updateIndexConfig")
	// Server Rest API - Local update index configuration
	public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfig) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			indexerConfig = sanitize(indexerConfig);

			IndexerInfo idx = new IndexerInfo(indexerConfig);
			SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(idx);

			final long delay = 10000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[21], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[22])).build();
			}
			return buildResponse(null, new URI(lookupStrings[23]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces the license manager settings and schedules a server stop. Breadcrumbs are built
	 * before the try, so both the resource crumb and this one (context path plus lookupStrings[67]
	 * and [63]) are added even when the update fails.
	 */
	@POST
	@Path("/updateLicenseManager")
	// Server Rest API - Local update license manager
	public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerInfo) throws URISyntaxException {
		buildResourceBreadcrumbs();
		JspObject jsp = baseContext.getJspObject();
		String curr = httpServletRequest.getContextPath() + lookupStrings[67] + lookupStrings[63];
		jsp.getBreadcrumbs().put(curr, lookupStrings[64]);
		try {
			SiteManager.getInstance().assertSiteConfigured();
			licenseManagerInfo = sanitize(licenseManagerInfo);
			LicenseManagerInfo lic = LicenseManagerInfo.fromJSONString(licenseManagerInfo);
			SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(lic);

			final long delay = 10000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			// Unlike most handlers here, this success object carries no extra numeric field.
			jsp.setObject(AdminMacros.createOperationSuccessObject());

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[66])).build();
			}
			return buildResponse(null, new URI(lookupStrings[65]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * Replaces system properties from their string form and schedules a server stop. For HTML
	 * clients it adds a breadcrumb (context path plus lookupStrings[58]) before redirecting.
	 */
	@POST
	@Path("/updateSystemProperties")
	// Server Rest API - Local update system properties
	public Response updateSystemProperties(@FormParam("properties") String properties) throws URISyntaxException, SiteCreationException {
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			properties = sanitize(properties);

			SystemProperties sp = new SystemProperties(properties);
			SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(sp);

			final long delay = 10000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[57], 10);
			jsp.setObject(obj);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				String curr = httpServletRequest.getContextPath() + lookupStrings[58];
				jsp.getBreadcrumbs().put(curr, lookupStrings[56]);
				return Response.seeOther(new URI(lookupStrings[55])).build();
			}
			return buildResponse(null, new URI(lookupStrings[59]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * updates the web server certificate configuration
	 * 
	 * @param keyAlias
	 * @param sslProtocols
	 * @param cipherSuites
	 * @return response
	 * @throws URISyntaxException
	 * @throws SiteCreationException
	 */
	// Server Rest API - Local update web server certificate configuration
	@POST
	@Path("/updateWebServerCertificateConfig")
	public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias, @FormParam("sslProtocols") String sslProtocols, @FormParam("cipherSuites") String cipherSuites) throws URISyntaxException, SiteCreationException {
		// Reads the shared toggle once at entry, so the whole loop below sees one value even if
		// restartWebApps flips the field in the meantime.
		boolean toggle = restartToggle;
		JspObject jsp = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			// A null or empty alias fails with message lookupStrings[14] before the certificate
			// list is fetched.
			if (keyAlias == null || keyAlias.isEmpty()) {
				throw new Exception(lookupStrings[14]);
			}
			// The alias must name an existing certificate, compared case-insensitively. The loop
			// stops at the first match whether the toggle is set or not, because one of the two
			// break paths always fires on it. Example: with aliases [a, B] and keyAlias b, found
			// is set on the second entry and the loop exits.
			List<String> certs = SiteManager.getInstance().getSSLManager().listCertificates();
			boolean found = false;
			for (String s : certs) {
				if (keyAlias.equalsIgnoreCase(s)) {
					found = true;
					if (!toggle) {
						break;
					}
				}
				// with the toggle set, the loop stops at the matching certificate
				if (toggle && found) {
					break;
				}
			}
			if (!found) {
				throw new Exception(lookupStrings[17]);
			}
			// Values are keyed by lookupStrings[15], [19] and [13]. sslProtocols and cipherSuites
			// are stored as given, including null, which HashMap accepts.
			Map<String, String> input = new HashMap<String, String>();

			input.put(lookupStrings[15], keyAlias);
			input.put(lookupStrings[19], sslProtocols);
			input.put(lookupStrings[13], cipherSuites);

			SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(input);

			// The stop is scheduled only after the update call returns, so a rejected alias or a
			// failed update leaves the server running.
			final long delay = 10000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			JSONObject obj = AdminMacros.createOperationSuccessObject();
			obj.put(lookupStrings[18], 10);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[16])).build();
			}
			jsp.setObject(obj);
			return buildResponse(null, new URI(lookupStrings[20]), jsp).build();
		} catch (URISyntaxException e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}

	}

	/**
	 * updates the log settings - log level, log directory and maxLogFileAge
	 * 
	 * @param logDir
	 * @param logLevel
	 * @param maxLogFileAge
	 * @return response
	 * @throws URISyntaxException
	 */
	// Server Rest API - Local edit log settings
	@POST
	@Path("/logEdit")
	public Response postLogSettingsEdit(@FormParam("logDir") String logDir, @FormParam("logLevel") String logLevel, @FormParam("maxLogFileAge") String maxLogFileAge) throws URISyntaxException {
		// Builds a new LogConfig from the three fields. Only logDir goes through sanitize;
		// Level.parse reads logLevel, and getValidInteger checks maxLogFileAge using
		// lookupStrings[7] and the number 90.
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			logDir = sanitize(logDir);
			LogConfig config = new LogConfig();
			config.setLogDir(logDir);
			// Any exception from parsing the level or validating the age reaches the catch before
			// updateLogConfigurationLocal, so nothing is written.
			config.setLogLevel(Level.parse(logLevel));
			config.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, lookupStrings[7], 90));

			SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(config);

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[8])).build();
			}
			jsp.setObject(AdminMacros.createOperationSuccessObject());
			return buildResponse(null, new URI(lookupStrings[9]), jsp).build();

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * deletes all the logs
	 * 
	 * @return response
	 * @throws URISyntaxException
	 */
	// Server Rest API - Local clean logs
	@POST
	@Path("/logClean")
	public Response postLogsClean() throws URISyntaxException {
		// Deletes all logs on this machine. It takes no parameters and schedules no server stop;
		// non-HTML clients get a bare success object.
		JspObject jsp = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			SiteManager.getInstance().getLogManager().cleanAllLogsLocal();

			// redirect for HTML pages
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(lookupStrings[40])).build();
			}
			jsp.setObject(AdminMacros.createOperationSuccessObject());
			return buildResponse(null, new URI(lookupStrings[41]), jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * queries the Portal logs
	 * 
	 * @param startTimeStr
	 * @param endTimeStr
	 * @param level
	 * @param pageSize
	 * @param filter
	 * @return response
	 * @throws URISyntaxException
	 * @throws SiteCreationException
	 */
	@GET
	@Path("/logQuery")
	// Server Rest API - Local query logs
	public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr, @DefaultValue("") @QueryParam("endTime") String endTimeStr, @DefaultValue("WARNING") @QueryParam("level") String level, @DefaultValue("1000") @QueryParam("pageSize") String pageSize, @DefaultValue("{}") @QueryParam("filter") String filter) throws URISyntaxException, SiteCreationException {
		// Times are checked by LogResource.getValidatedTime, with lookupStrings[46] and [49]
		// passed along. The page size is checked by getValidInteger with a third argument of 1000,
		// the same as its query default. The filter is re-encoded between the charsets named by
		// lookupStrings[52] and [47] before LogQueryFilter parses it.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			// Sanitize query parameters
			startTimeStr = sanitize(startTimeStr);
			endTimeStr = sanitize(endTimeStr);
			filter = sanitize(filter);

			// Get logs query parameters.
			Long startTime = LogResource.getValidatedTime(startTimeStr, lookupStrings[46]);
			Long endTime = LogResource.getValidatedTime(endTimeStr, lookupStrings[49]);
			Integer validPageSize = AdminMacros.getValidInteger(pageSize, lookupStrings[50], 1000);
			LogQueryFilter queryFilter = null;

			try {
				// Any failure in re-encoding or parsing the filter is rethrown as a plain
				// Exception whose message embeds the filter text, and the outer catch renders it.
				String validatedFilter = new String(filter.getBytes(lookupStrings[52]), lookupStrings[47]);
				queryFilter = new LogQueryFilter(validatedFilter);
			} catch (Exception e) {
				throw new Exception(lookupStrings[53] + filter + lookupStrings[51]);
			}

			// Level.parse runs on the raw level parameter, and any exception it throws also
			// reaches the outer catch.
			LogQueryRequest request = new LogQueryRequest(startTime, endTime, Level.parse(level), queryFilter, validPageSize, false);

			// Get query results.
			jsp.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));

			// add breadcrumb
			String url = httpServletRequest.getContextPath() + lookupStrings[54];
			// This breadcrumb is added only after the query succeeds, while the one from
			// buildResourceBreadcrumbs is added even on failure.
			jsp.getBreadcrumbs().put(url, lookupStrings[48]);

			return buildResponse(null, new URI(lookupStrings[45]), jsp).build();

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	@GET
	@Path("/resumeHAPlugin")
	public Response startHAPlugin() throws URISyntaxException {

		// Resumes the HA plugin on this machine. It does not assert that the site is configured,
		// skips the call when getInstance returns null, and sets no object on the JspObject on
		// success.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager sm = SiteManager.getInstance();
			if (sm != null) {
				sm.resumeHAPluginLocal();
			}
			return buildResponse(null, null, jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	@GET
	@Path("/stopHAPlugin")
	public Response stopHAPlugin() throws URISyntaxException {

		// Pauses the HA plugin on this machine. Like startHAPlugin, it skips the site check, does
		// nothing when getInstance returns null, and sets no object on success.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager sm = SiteManager.getInstance();
			if (sm != null) {
				sm.pauseHAPluginLocal();
			}
			return buildResponse(null, null, jsp).build();
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}
	}

	/**
	 * deletes the HA site
	 * 
	 * @return response
	 * @throws URISyntaxException
	 */
	@GET
	@Path("/deleteHA")
	public Response deleteHASite() throws URISyntaxException {

		// Resets this machine with the config store connection and the first DB server directory
		// path, but only when the site is both initialized and configured. Otherwise nothing is
		// reset, yet success is still reported and the stop is still scheduled.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager sm = SiteManager.getInstance();
			if (sm.isSiteInitialized() && sm.isSiteConfigured()) {
				// Index 0 requires at least one DB directory. An empty array throws, and the catch
				// returns an error with no stop scheduled.
				sm.resetMachine(ConfigStoreFactory.getConfigStoreConnection(), sm.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
			}

			jsp.setObject(AdminMacros.createOperationSuccessObject());

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}

		// The stop is scheduled outside the try, so only the success path reaches it; every error
		// path returns earlier.
		final long delay = 20000L;
		TomcatController tc = new TomcatController();
		tc.stopServerAynchronously(delay);

		return buildResponse(null, null, jsp).build();
	}

	/**
	 * restores the site to a stand alone portal
	 * 
	 * @return response
	 * @throws URISyntaxException
	 */
	@GET
	@Path("/restore")
	public Response restore() throws URISyntaxException {

		// Turns the site into a standalone portal only when it is initialized and configured, then
		// schedules a stop with delay 20000 in both cases unless an exception occurred.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager sm = SiteManager.getInstance();
			if (sm.isSiteInitialized()) {
				if (sm.isSiteConfigured()) {
					sm.restoreToStandAlonePortal();
				}
			}
			jsp.setObject(AdminMacros.createOperationSuccessObject());
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}

		final long delay = 20000L;
		TomcatController tc = new TomcatController();
		tc.stopServerAynchronously(delay);

		return buildResponse(null, null, jsp).build();
	}

	// Server Rest API - HA Rollback
	@GET
	@Path("/rollbackHA")
	public Response rollbackHA() throws URISyntaxException {

		// Same shape as restore, calling SiteManager.rollbackHA under the same
		// initialized-and-configured check before the delayed stop.
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			SiteManager sm = SiteManager.getInstance();
			if (sm.isSiteInitialized()) {
				if (sm.isSiteConfigured()) {
					sm.rollbackHA();
				}
			}
			jsp.setObject(AdminMacros.createOperationSuccessObject());
		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}

		final long delay = 20000L;
		TomcatController tc = new TomcatController();
		tc.stopServerAynchronously(delay);

		return buildResponse(null, null, jsp).build();
	}

	@GET
	@Path("/restart")
	public Response restartWebApps() throws URISyntaxException {

		// Reads restartToggle before buildResourceBreadcrumbs runs, and that method reads the same
		// field to decide whether to raise SiteManager.breadcrumbCounter.
		boolean toggle = restartToggle;
		JspObject jsp = baseContext.getJspObject();
		// Build breadcrumbs
		buildResourceBreadcrumbs();
		try {
			// The stop is scheduled with no site check, so this endpoint restarts the server in
			// any site state.
			final long delay = 20000L;
			TomcatController tc = new TomcatController();
			tc.stopServerAynchronously(delay);

			jsp.setObject(AdminMacros.createOperationSuccessObject());

		} catch (Exception e) {
			jsp.setObject(e);
			return buildErrorResponse(jsp).build();
		}

		Response response = buildResponse(null, null, jsp).build();
		// The toggle flips only when the counter is nonzero. Trace: with the toggle false and the
		// counter at 0, no flip happens, and because this class raises the counter only while the
		// toggle is true, that state repeats on every call here.
		if (SiteManager.breadcrumbCounter == 0) {
			return response;
		}
		// flips the shared toggle once the counter has been raised
		restartToggle = !toggle;
		// The flip is based on the value read at entry, not a fresh read of the field.
		return response;
	}

	/**
	 * build breadcrumbs
	 */
	@Override
	public void buildResourceBreadcrumbs() {
		// Adds this resource's breadcrumb (context path plus lookupStrings[28], labeled
		// lookupStrings[27]) and, while restartToggle is true, raises
		// SiteManager.breadcrumbCounter by one per call. Several handlers call it, so the counter
		// grows with each such request while the toggle is on.
		boolean toggle = restartToggle;
		JspObject jsp = baseContext.getJspObject();
		String lastElem = httpServletRequest.getContextPath() + lookupStrings[28];
		jsp.getBreadcrumbs().put(lastElem, lookupStrings[27]);
		if (toggle) {
			SiteManager.breadcrumbCounter++;
		}
	}

	private static final String decodedConstantA;
	private static final String decodedConstantC;
	private static final String decodedConstantL;
	private static final String decodedConstantH;
	private static final String decodedConstantD;
	private static final String decodedConstantJ;
	private static final String decodedConstantE;
	private static final String decodedConstantG;
	private static final String decodedConstantI;
	private static final String decodedConstantF;
	private static final String decodedConstantK;

	/**
	 * Shared table of response URIs, JSON keys and messages read by the handlers. It holds 68
	 * entries, and the highest index any method reads is 67.
	 */
	private static final String[] lookupStrings;

	static {
		// Runs once at class load, before any handler can read these fields, and passes each value
		// through decode.
		decodedConstantJ = decode("");
		decodedConstantG = decode("");
		decodedConstantL = decode("");
		decodedConstantF = decode("");
		decodedConstantH = decode("");
		decodedConstantD = decode("");
		decodedConstantE = decode("");
		decodedConstantI = decode("");
		decodedConstantA = decode("");
		decodedConstantC = decode("");
		decodedConstantK = decode("");

		// Sized 68, so every index from 0 to 67 that the handlers read is filled.
		String[] strings = new String[68];
		for (int indexStrings = 0; indexStrings < strings.length; indexStrings++) {
			strings[indexStrings] = decode("");
		}
		lookupStrings = strings;
	}

	/**
	 * Reverses the XOR masking of a stored string constant.
	 */
	private static String decode(String string) {
		// Masks each character with a key that repeats every five positions: 122, 11, 7, 83, 38.
		// Example: position 7 gives 7 % 5 = 2, so that character is XORed with 7. Since XOR is its
		// own inverse, applying decode twice returns the input.
		char[] encodedChar = string.toCharArray();
		for (int index = 0; index < encodedChar.length; index++) {
			int constant;
			switch (index % 5) {
			case 0:
				constant = 122;
				break;
			case 1:
				constant = 11;
				break;
			case 2:
				constant = 7;
				break;
			case 3:
				constant = 83;
				break;
			default:
				constant = 38;
				break;
			}
			encodedChar[index] = (char) (encodedChar[index] ^ constant);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(encodedChar).intern();
	}

	/**
	 * Static and public, so one value is shared by all requests. The certificate endpoint,
	 * restartWebApps and buildResourceBreadcrumbs read it, and within this class only
	 * restartWebApps changes it.
	 */
	public static boolean restartToggle = false;

}
