/*
 * Looks up request parameters by case-insensitive name, tests strings for emptiness and builds the
 * gateway's success JSON.
 */
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Small helpers for gateway requests and answers.
 */
public class GWUtil {

    // The value of the request parameter whose name matches ignoring case, or null
    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String candidate = names.nextElement();
            // The first matching name in enumeration order wins, so with both f and F present
            // either may be returned; getParameter then gives that name's first value.
            if (candidate.equalsIgnoreCase(name))
                return request.getParameter(candidate);
        }
        return null;
    }

    public static boolean isEmpty(String value) {
        // Whitespace counts as content, so " " is not empty.
        return value == null || value.isEmpty();
    }

    // {"success": success} plus "message" when one is given
    public static JSONObject successJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        // A null message leaves the key out entirely rather than writing null.
        if (message != null)
            json.put("message", message);
        return json;
    }
}
