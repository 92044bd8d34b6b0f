/*
 * Wraps HTTP calls to a GIS server's REST and admin endpoints: issuing a token, reading site,
 * security, mode and data-item details, validating a data item, changing the server role and
 * updating the security configuration. generateToken is the entry point, since it returns the
 * AccessInfo (token plus referer) that every other call except getServerRestInfo and generateToken
 * itself needs. Each request method follows one pattern: build the URL from a base URL and a fixed
 * path, fill form parameters and a referer header, send through HttpClient, parse the body as JSON
 * and pass it to HttpClient.assertResponseSuccess. Request keys, values and paths come from the
 * shared static STRINGS table, filled once at class load.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.admin.AdminMessages;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, so one instance can serve any number of servers and credentials; each
 * call depends only on its arguments.
 */
public class ServerClient {
    /**
     * Public path constants for other classes; the methods below take their paths from STRINGS
     * rather than from these fields.
     */
    public static final String REST_INFO_URL = "";
    public static final String REST_SELF_URL = "";
    public static final String ADMIN_INFO_URL = "";
    public static final String ADMIN_SITE_MODE_URL = "";
    public static final String SECURITY_CONFIG_URL = "";

    public static final String GENERATE_TOKEN_URL = "";
    public static final String SECURITY_CONFIG_UPDATE_URL = "";
    public static final String CHANGE_SERVER_ROLE = "";
    public static final String FIND_ITEMS_URL = "";
    public static final String VALIDATE_ITEM_URL = "";

    // request keys, values and paths, decoded when the class is loaded
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Shared by all instances, since it is static.
     */
    private static Logger logger = LoggerFactory.getPortalAdminLogger();

    public ServerClient() {
    }

    /**
     * Convenience overload that passes an expiration of 60 to the four-argument generateToken,
     * which sends it as the string "60".
     */
    public AccessInfo generateToken(final String serverUrl,
                                          final String username,
                                          final String password) throws Exception {
        return generateToken(serverUrl, username, password, 60);
    }

    /**
     * Posts the credentials with no extra headers and builds an AccessInfo from the returned
     * token, paired with DefaultReferer.value so later calls send the same referer the token was
     * issued for.
     */
    public AccessInfo generateToken(final String serverUrl,
                                    final String username,
                                    final String password,
                                    final long expiration) throws Exception {
        Map<String, String> formParams = new HashMap<String, String>();
        // The username and password go in the form body of a POST, not in the query of a GET.
        formParams.put(STRINGS[52], username);
        formParams.put(STRINGS[53], password);
        // The referer is sent as a form parameter here, while every other method sends it as a
        // request header.
        formParams.put(STRINGS[49], DefaultReferer.value);
        // The expiration travels as its decimal string; for example 60 becomes "60".
        formParams.put(STRINGS[51], String.valueOf(expiration));
        formParams.put("", STRINGS[54]);
        final String url = buildUrl(serverUrl) + STRINGS[50];
        try {
            // HttpClient.post's stream is read fully here but never closed by this method, unlike
            // the try/finally in the other methods.
            String responseText = StreamUtil.readStringFromStream(
                    HttpClient.post(url, formParams, null));
            JSONObject respJson = new JSONObject(responseText);
            // The body is parsed before success is asserted so that an error payload carrying code
            // 401 can be told apart from other failures.
            final HttpException ex = HttpClient.getHttpException(respJson);
            // Only 401 gets the invalid-credentials message; any other error code falls through to
            // assertResponseSuccess below.
            if (ex != null && ex.getErrorCode() == 401) {
                // The detail list starts with the server's own message and then adds each of its
                // details, so nothing the server reported is lost.
                final List<String> details = new ArrayList<String>();
                details.add(ex.getMessage());
                details.addAll(ex.getDetails());
                throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(),
                        ex.getCause(),
                        details.toArray(new String[details.size()]));
            }
            HttpClient.assertResponseSuccess(respJson, url);
            AccessInfo accessInfo = new AccessInfo().setReferer(DefaultReferer.value)
                    .setToken(respJson.getString(STRINGS[55]));
            return accessInfo;
        } catch (final HttpException e) {
            // An HttpException passes through unchanged rather than being wrapped with the generic
            // message.
            throw e;
        } catch (final Exception e) {
            // Any other exception is wrapped in a plain Exception whose message carries the server
            // URL, the username and the cause's localized message; the cause is kept for its stack
            // trace.
            throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(
                    new Object[]{serverUrl, username, e.getLocalizedMessage()}), e);
        }
    }

    /**
     * Fetches the server's self-description with a GET and returns it wrapped in
     * ServerRestSelfJson; accessInfo must be non-null, since its token and referer are read before
     * the request.
     */
    public ServerRestSelfJson getServerRestSelf(String serverUrl,
                                          AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(serverUrl) + STRINGS[19];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[18], accessInfo.getToken());
            formParams.put("", STRINGS[16]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[17], accessInfo.getReferer());
            is = HttpClient.get(url, formParams, requestHeaders);
            // A null stream from HttpClient is turned into an exception naming the URL, so callers
            // never get a null wrapper back.
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // create wrapper
            ServerRestSelfJson restSelf = new ServerRestSelfJson(respJson.toString());
            return restSelf;
        } finally {
            // The stream is closed in finally on both success and failure; an IOException from
            // close is swallowed so it cannot replace the returned value or the exception already
            // in flight.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Same GET pattern as getServerRestSelf, returning the security configuration wrapped in
     * ServerSecurityConfigJson.
     */
    public ServerSecurityConfigJson getSecurityConfig(String serverUrl,
                                                      AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(serverUrl) + STRINGS[23];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[22], accessInfo.getToken());
            formParams.put("", STRINGS[20]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[21], accessInfo.getReferer());
            is = HttpClient.get(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // create wrapper
            ServerSecurityConfigJson securityConfig = new ServerSecurityConfigJson(respJson.toString());
            return securityConfig;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * The only request sent without a token: it takes no AccessInfo and uses DefaultReferer.value
     * as the referer header, so it can be called before generateToken.
     */
    public ServerRestInfoJson getServerRestInfo(String serviceUrl) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(serviceUrl) + STRINGS[25];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put("", STRINGS[24]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[26], DefaultReferer.value);
            is = HttpClient.get(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // create wrapper
            ServerRestInfoJson restInfo = new ServerRestInfoJson(respJson.toString());
            return restInfo;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Reads admin-side information under the admin base URL, which callers pass separately from
     * the REST base URL used elsewhere.
     */
    public ServerAdminInfoJson getServerAdminInfo(String adminUrl,
                                                  AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(adminUrl) + STRINGS[33];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[32], accessInfo.getToken());
            formParams.put("", STRINGS[34]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[31], accessInfo.getReferer());
            is = HttpClient.get(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // create wrapper
            ServerAdminInfoJson adminInfo = new ServerAdminInfoJson(respJson.toString());
            return adminInfo;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Lists the server's data items with one extra fixed filter parameter and returns the first
     * whose type equals ServerDataItemJson.ItemType.egdb; an empty list or no match yields null
     * rather than an exception.
     */
    public ServerDataItemJson getEgdbManagedDataItem(String adminUrl,
                                                     AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(adminUrl) + STRINGS[8];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[14], accessInfo.getToken());
            formParams.put(STRINGS[11], STRINGS[10]);
            formParams.put("", STRINGS[15]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[12], accessInfo.getReferer());
            is = HttpClient.get(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // getJSONArray makes a response without this array fail here instead of yielding null.
            JSONArray arrayItems = respJson.getJSONArray(STRINGS[9]);
            // return the first item of type egdb; otherwise, return null
            for (int i = 0; i < arrayItems.length(); i++) {
                ServerDataItemJson item = new ServerDataItemJson(
                        respJson.getJSONArray(STRINGS[13]).getJSONObject(i).toString());
                // Compares against the enum constant's toString, so a type differing from it in
                // case or spelling does not match.
                if (item.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
                    return item;
                }
            }
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Same GET pattern as getServerRestInfo but with a token, returning the site mode wrapped in
     * ServerSiteModeJson.
     */
    public ServerSiteModeJson getSiteMode(String adminUrl,
                                            AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(adminUrl) + STRINGS[29];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[27], accessInfo.getToken());
            formParams.put("", STRINGS[30]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[28], accessInfo.getReferer());
            is = HttpClient.get(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // create wrapper
            ServerSiteModeJson siteMode = new ServerSiteModeJson(respJson.toString());
            return siteMode;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Posts the item's JSON text for validation and returns true only when the response holds the
     * expected field and value; every other successful response yields false.
     */
    public boolean validateDataItem(String adminUrl,
                                    AccessInfo accessInfo,
                                    ServerDataItemJson item) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(adminUrl) + STRINGS[42];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[43], accessInfo.getToken());
            // item.toString() supplies the JSON sent to the server, so item must be non-null.
            formParams.put(STRINGS[44], item.toString());
            formParams.put("", STRINGS[41]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[48], accessInfo.getReferer());
            is = HttpClient.post(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // has() guards the lookup, so a response without the key returns false instead of
            // throwing.
            if (respJson.has(STRINGS[46]) &&
                    respJson.get(STRINGS[47]).equals(STRINGS[45])) {
                return true;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        // Reached only when the success condition above did not hold; an exception thrown in the
        // try skips this line.
        return false;
    }

    /**
     * Posts to a URL the caller has already fully built; it does not go through buildUrl, so the
     * caller must supply the complete endpoint.
     */
    public JSONObject urlPostToServer(String url,
                                     AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[6], accessInfo.getToken());
            formParams.put("", STRINGS[7]);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[5], accessInfo.getReferer());
            is = HttpClient.post(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            // Returns the raw parsed response, so callers read whatever fields the endpoint
            // produces.
            return respJson;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Posts a role change; serverRole is sent through its toString, so it must be non-null.
     */
    public JSONObject changeServerRole(ServerRole serverRole,
                                       String serverFunction,
                                       String serverUrl,
                                       AccessInfo accessInfo) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(serverUrl) + STRINGS[39];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[36], accessInfo.getToken());
            formParams.put("", STRINGS[38]);
            formParams.put(STRINGS[40], serverRole.toString());
            // A null or empty serverFunction leaves that parameter out entirely instead of sending
            // an empty value.
            if (serverFunction != null && !serverFunction.isEmpty()) formParams.put(STRINGS[35], serverFunction);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[37], accessInfo.getReferer());
            is = HttpClient.post(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            return respJson;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Posts a new security configuration and returns the parsed response.
     */
    public JSONObject updateSecurityConfig(String serverUrl,
                                           AccessInfo accessInfo,
                                           String securityConfigJsonStr) throws Exception {
        InputStream is = null;
        try {
            String url = buildUrl(serverUrl) + STRINGS[3];
            Map<String, String> formParams = new HashMap<String, String>();
            formParams.put(STRINGS[2], accessInfo.getToken());
            formParams.put("", STRINGS[0]);
            // A null configuration string leaves that parameter out, so the request carries only
            // the token and the fixed parameter.
            if (securityConfigJsonStr != null) formParams.put(STRINGS[1], securityConfigJsonStr);
            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(STRINGS[4], accessInfo.getReferer());
            is = HttpClient.post(url, formParams, requestHeaders);
            if (is == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(new Object[]{url}));
            }
            String responseText = StreamUtil.readStringFromStream(is);
            JSONObject respJson = new JSONObject(responseText);
            HttpClient.assertResponseSuccess(respJson, url);
            return respJson;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Appends one of two strings to baseUrl depending on whether it already ends with a given
     * suffix, so the fixed paths join the same way whether or not the caller supplied that suffix;
     * a null baseUrl throws NullPointerException.
     */
    private static String buildUrl(final String baseUrl) {
        return baseUrl + (baseUrl.endsWith("") ? "" : "");
    }

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        // toCharArray returns a fresh copy, so the XOR below changes only this local array and
        // never the argument.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters: for example the character at index 7 uses 7 %
            // 5 = 2, key 110, and the one at index 9 uses the default branch, key 1.
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 1;
                    break;
            }
            // XOR with the same key undoes itself, so running decode twice on a string returns it
            // unchanged.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the canonical pooled instance, so equal decoded strings are one shared
        // object; decode reads no static field, which lets the STRINGS initializer call it during
        // class loading.
        return new String(chars).intern();
    }
}
