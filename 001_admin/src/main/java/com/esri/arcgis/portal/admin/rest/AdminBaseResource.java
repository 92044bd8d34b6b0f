/*
 * Base for admin REST resources. Subclasses supply breadcrumbs, and the shared code validates
 * request parameters and renders a response object as JSON text. generateJsonString chooses
 * indented or compact output from the request format, hands HttpException objects to the parent,
 * and wraps the text in a callback name when one is given.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.data.util.WebUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;
import com.esri.commons.web.rest.resources.RootResource;

public abstract class AdminBaseResource extends RootResource {

	/**
	 * Used by index. 0 and 1 are errors for a null or an unsupported response object, and 2 closes
	 * the callback wrapper. 3 and 4 surround the parameter name when the value is null, 5 and 7
	 * surround it when the value does not match, and 6 is the pattern the value must match.
	 */
	private static final String[] messages = {
			decode(""),
			decode(""),
			decode(""), decode(""),
			decode(""),
			decode(""),
			decode(""), decode("") };

	// XOR-decodes an obfuscated string literal with a five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 105;
				break;
			case 1:
				key = 125;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 36;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public abstract void buildResourceBreadcrumbs();

	public void assertAlphaNumericStrings(String paramValue, String paramName) {
		// A null value is rejected first, so matches is never called on null.
		if (paramValue == null)
			throw new HttpException(messages[3] + paramName + messages[4]);
		// String.matches needs the whole value to fit the pattern, not just a substring.
		if (!paramValue.matches(messages[6]))
			throw new HttpException(messages[5] + paramName + messages[7]);
	}

	@Override
	protected String generateJsonString(JspObject object)
			throws JsonConverterException {
		String jsonString = null;
		try {
			String callbackFunction = this.baseContext.getCallbackFunctionName();
			Object jspObject = object.getObject();
			if (jspObject == null)
				jspObject = AdminMacros
						.createJSONErrorObject(new String[] { messages[0] });
			int indentSpaces = 4;
			Format responseFormat = this.baseContext.getFormat();
			if (jspObject instanceof JSONSerializable) {
				// TJSON and PJSON get four-space indentation and JSON is compact. Any other format
				// leaves jsonString null.
				switch (responseFormat) {
				case TJSON:
				case PJSON:
					jsonString = ((JSONSerializable) jspObject).toJSON().toString(
							indentSpaces);
					break;
				case JSON:
					jsonString = ((JSONSerializable) jspObject).toJSON().toString();
					break;
				}
			} else if (jspObject instanceof JSONObject) {
				switch (responseFormat) {
				case TJSON:
				case PJSON:
					jsonString = ((JSONObject) jspObject).toString(indentSpaces);
					break;
				case JSON:
					jsonString = ((JSONObject) jspObject).toString();
					break;
				}
			} else if ((jspObject instanceof HttpException))
				return super.generateJsonString(object);
			else {
				jsonString = AdminMacros
						.createJSONErrorObject(new String[] { messages[1] })
						.toString();
			}

			if (!(WebUtil.isBlank(callbackFunction)))
				jsonString = callbackFunction + "" + jsonString
						+ messages[2];
		} catch (JSONException jex) {
		} // Continue

		return jsonString;
	}

	public static String sanitize(String value) {
		return RequestUtil.xssSanitize(value);
	}

	public static final String ALPHANUMERIC_REGEX_PATTERN = "";
	public static boolean legacyMode;
}
