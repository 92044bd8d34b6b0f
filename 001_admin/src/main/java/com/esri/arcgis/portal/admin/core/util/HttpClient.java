/*
 * Static helpers send HTTP GET, form POST and multipart POST requests through Apache HttpClient.
 * Each request method builds a fresh client with getNewHttpClient, treats any status other than
 * 200 as failure, reads the whole body into memory, and shuts the client's connection manager down
 * in a finally block. Other helpers turn JSON replies that carry error fields into an
 * HttpException or a thrown Exception, and probe whether a URL answers. All literal keys, charsets
 * and message parts are read by fixed index from the STRINGS table, which the static initializer
 * fills once before any method runs.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class provides helper methods for sending HTTP GET, POST requests.
 */
public class HttpClient {
	
	/**
	 * Used only by postFiles, as the value of a request parameter whose name is table entry 6.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * Holds 41 entries, indexed 0 to 40. It is built once at class load and only read afterwards.
	 */
	private static final String[] STRINGS;

	// Decodes the XOR-masked string table used by this class.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				""
		};
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// positions 0, 5 and 10 share a key; position 7 gives 7 % 5 = 2 and uses 94.
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
					case 0:
						key = 104;
						break;
					case 1:
						key = 91;
						break;
					case 2:
						key = 94;
						break;
					case 3:
						key = 29;
						break;
					default:
						key = 106;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			// Interning makes equal decoded strings share one instance. The result replaces the
			// entry in the same array.
			encoded[index] = new String(chars).intern();
		}
		STRINGS = encoded;
	}

	/**
	 * Converts the JSON object (having error message details) to the HTTPException object.
	 * If the JSON object is not having error details it returns null.
	 * 
	 * @param jsonRespObj
	 * @return
	 */
	public static HttpException getHttpException(JSONObject jsonRespObj) {
		// Returns null when the key in entry 11 is absent, when the code is 0, or when any
		// exception occurs, including a null argument. Presence is tested with entry 11, but the
		// nested object is read with entry 16.
		try {
			if(!jsonRespObj.has(STRINGS[11])) {
				return null;
			}
			JSONObject jsonObj = jsonRespObj.getJSONObject(STRINGS[16]);
			// optInt yields 0 when the field is missing, and the check below treats 0 as "no
			// error".
			int code = jsonObj.optInt(STRINGS[13]);
			String msg = jsonObj.optString(STRINGS[14]);
			String detailsMsg = jsonObj.optString(STRINGS[15]);
			if(msg == null) {
				msg = STRINGS[12];
			}
			if(code == 0) {
				return null;
			}
			// The details text becomes the single element of the array argument.
			HttpException httpExp = new HttpException(code, msg, null, new String[] {detailsMsg});
			return httpExp;
		} catch(Exception e) {}
		return null;
	}

	/**
	 * Any failure, including a non-200 status, reaches the caller as an unchecked
	 * RuntimeException. The body is fully buffered before the finally block shuts the client down,
	 * so the returned stream can still be read afterwards.
	 */
	public static InputStream get(String url, Map<String, String> params, Map<String, String> headers) {
		InputStream inputStream = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = getNewHttpClient(url);
			byte[] contentBuffer = null;
			InputStream contentStream = null;
			String queryParams = "";
			if (params != null) {
				Iterator<String> itr = params.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					// Keys and values are URL-encoded with the charsets in entries 7 and 9. Pairs
					// follow the map's iteration order, and a null value in the map throws here.
					queryParams += URLEncoder.encode(key, STRINGS[7]) + "" + URLEncoder.encode(params.get(key), STRINGS[9]) + "";
				}
			}
			// The query text is appended to the URL unconditionally, even when params is null and
			// queryParams is still empty.
			url += "" + queryParams;
			HttpGet getRequest = new HttpGet(url);
			if(headers != null) {
				
				Iterator<String> itr = headers.keySet().iterator();
				while(itr.hasNext()){
					String key = itr.next();
					getRequest.setHeader(key, headers.get(key));
				}
			}
			HttpResponse urlResponse = httpClient.execute(getRequest);
			int responseCode = urlResponse.getStatusLine().getStatusCode();
			try {
				// Other 2xx codes such as 201 also end up here as failures.
				if (responseCode != HttpStatus.SC_OK) {
					throw new Exception(STRINGS[10] + responseCode + STRINGS[8] + url);
				}
				contentStream = urlResponse.getEntity().getContent();
				contentBuffer = StreamUtil.readBytesFromStream(contentStream);
				inputStream = new ByteArrayInputStream(contentBuffer);
			} catch(Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (httpClient != null) {
					// The client is created per call, so no connection outlives the call.
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return inputStream;
	}
	
	/**
	 * When params is not null, the caller's own map is changed: an entry under the empty key is
	 * added if it is missing. Only IOException is wrapped in RuntimeException; the non-200
	 * Exception and other checked exceptions propagate through the throws clause.
	 */
	public static InputStream postFiles(String url, Map<String, String> fileParams, Map<String, String> params, Map<String, String> headers) throws Exception {
		InputStream inputStream = null;
		DefaultHttpClient httpClient = null;
		try {
			if(params == null) {
				params = new HashMap<String, String>();
			}
			if(!params.containsKey("")) {
				params.put("", STRINGS[4]);
			}
			httpClient = getNewHttpClient(url);
			byte[] contentBuffer = null;
			InputStream contentStream = null;
			HttpPost postRequest = new HttpPost(url);
			if(headers != null) {
				Iterator<String> itr = headers.keySet().iterator();
				while(itr.hasNext()){
					String key = itr.next();
					postRequest.setHeader(key, headers.get(key));
				}
			}
			postRequest
					.getParams()
					.setParameter(STRINGS[6], CONNECTION_TIMEOUT);
			
			// For File parameters
			MultipartEntity entity = new MultipartEntity();
			if(fileParams != null) {
				Iterator<String> itr = fileParams.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					String val = fileParams.get(key);
					// Each file parameter value is treated as a filesystem path and is sent as a
					// file part under its key.
					entity.addPart(key, new FileBody(new File(val)));
				}
			}
			// For non-file parameters
			if(params != null) {
				Iterator<String> itr = params.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					String val = params.get(key);
					// Text parts are added after all file parts, in map iteration order.
					entity.addPart(key, new StringBody(val));
				}
			}
			postRequest.setEntity(entity);
			HttpResponse urlResponse = httpClient.execute(postRequest);
			int responseCode = urlResponse.getStatusLine().getStatusCode();
			try {
				if (responseCode != HttpStatus.SC_OK) {
					throw new Exception(STRINGS[3] + responseCode + STRINGS[5] + url);
				}
				contentStream = urlResponse.getEntity().getContent();
				contentBuffer = StreamUtil.readBytesFromStream(contentStream);
				inputStream = new ByteArrayInputStream(contentBuffer);
			} catch(IOException ex) {
				throw ex;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return inputStream;
	}
	
	/**
	 * When params is null, no entity is set and the POST goes out without a body. Otherwise the
	 * pairs are form-encoded with the charset in entry 0. Errors are wrapped in RuntimeException,
	 * as in get.
	 */
	public static InputStream post(String url, Map<String, String> params, Map<String, String> headers) {
		InputStream inputStream = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = getNewHttpClient(url);
			byte[] contentBuffer = null;
			InputStream contentStream = null;
			HttpPost postRequest = new HttpPost(url);
			if(headers != null) {
				
				Iterator<String> itr = headers.keySet().iterator();
				while(itr.hasNext()){
					String key = itr.next();
					postRequest.setHeader(key, headers.get(key));
				}
			}
			List<NameValuePair> paramsLst = new ArrayList<NameValuePair>();  
			if(params != null) {
				Iterator<String> itr = params.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					String val = params.get(key);
					paramsLst.add(new BasicNameValuePair(key, val));
				}
				postRequest.setEntity(new UrlEncodedFormEntity(paramsLst, STRINGS[0]));
			}
			HttpResponse urlResponse = httpClient.execute(postRequest);
			int responseCode = urlResponse.getStatusLine().getStatusCode();
			try {
				if (responseCode != HttpStatus.SC_OK) {
					throw new Exception(STRINGS[1] + responseCode + STRINGS[2] + url);
				}
				contentStream = urlResponse.getEntity().getContent();
				contentBuffer = StreamUtil.readBytesFromStream(contentStream);
				inputStream = new ByteArrayInputStream(contentBuffer);
			} catch(Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return inputStream;
	}

	/**
	 * A null URL returns false. Any response, whatever its status, counts as alive; only an
	 * exception gives false.
	 */
	public static boolean isURLAlive(final String url) {
		if (url != null) {
			HttpGet getRequest = null;
			DefaultHttpClient httpClient = null;
			try {
				URL serverUrl = new URL(url);
				String protocol = serverUrl.getProtocol();

				// For the protocol named in entry 20, a plain URLConnection connect is enough and
				// no HTTP client is created.
				if (protocol.toLowerCase().equals(STRINGS[20])) {
					URLConnection conn = serverUrl.openConnection();
					conn.connect();
					return true;
				}

				// Try to get to check if the url is having data.
				getRequest = new HttpGet(url);
				httpClient = getNewHttpClient(url);
				httpClient.execute(getRequest).getEntity();
				return true;
			} catch (Exception e) {
				if (getRequest != null) {
					// Aborting releases the request's connection before the client is shut down in
					// the finally block.
					getRequest.abort();
				}
				return false;
			} finally {
				try {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				} catch (Exception e) {
					throw e;
				}
			}
		}
		return false;
	}

	
	/**
	 * Three checks run in order; the first that matches throws, and a reply that matches none
	 * returns normally. In each branch the key tested for presence and the key read afterwards are
	 * different table entries.
	 */
	public static void assertResponseSuccess(JSONObject jresp, String requestString) throws Exception {
		String message;
		if (jresp.has(STRINGS[33])) {
			if (jresp.getString(STRINGS[23]).equalsIgnoreCase(STRINGS[37])) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append(STRINGS[32]);
				// When a message array is present, its elements replace the default text and are
				// joined with no separator, so ["a","b"] yields "ab".
				JSONArray messages = jresp.optJSONArray(STRINGS[22]);
				if(messages != null) {
					errMsg = new StringBuilder();
					for(int index=0; index < messages.length(); index++) {
						errMsg.append(messages.get(index));
					}
				}
				throw new Exception(STRINGS[29] + requestString + STRINGS[40] + errMsg.toString());
			}
		} else if (jresp.has(STRINGS[26]) && !jresp.getBoolean(STRINGS[38])) {
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(STRINGS[34]);
			JSONArray messages = jresp.optJSONArray(STRINGS[25]);
			if(messages != null) {
				errMsg = new StringBuilder();
				for(int index=0; index < messages.length(); index++) {
					errMsg.append(messages.get(index));
				}
			}
			throw new Exception(STRINGS[36] + requestString + STRINGS[31] + errMsg.toString());
		}
		if (jresp.has(STRINGS[35])) {
			JSONObject errorObj = jresp.getJSONObject(STRINGS[27]);
			// The two optional fields are joined with one space; if both are missing, the message
			// is just " ".
			message = errorObj.optString(STRINGS[30]) + " " + errorObj.optString(STRINGS[21]);
			if (message == null) {
				message = STRINGS[28];
			}
			throw new Exception(STRINGS[24] + requestString + STRINGS[39] + message);
		}
	}

	/**
	 * A null URL is rejected first. A protocol equal to entry 18 gets a default client. For any
	 * other protocol, a client is built with an SSL context whose key and trust managers are the
	 * JVM defaults and with the browser-compatible hostname verifier.
	 */
	public static DefaultHttpClient getNewHttpClient(String sUrl) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
		Args.checkForNull(sUrl);
		URL url = new URL(sUrl);
		try {
			if (url.getProtocol().equalsIgnoreCase(STRINGS[18])) {
				return new DefaultHttpClient();
			}
		} catch (Exception e) {
			throw e;
		}

		SSLContext ctx = SSLContext.getInstance(STRINGS[17]);
		// the JVM's default trust store verifies the server's certificate
		ctx.init(null, null, new SecureRandom());

		SSLSocketFactory sf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
		Scheme httpsScheme = new Scheme(STRINGS[19], port, sf);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(httpsScheme);

		// Only the single scheme for this URL's port is registered, so this client serves that
		// scheme and port alone.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(schemeRegistry);
		return new DefaultHttpClient(cm);
	}

}
