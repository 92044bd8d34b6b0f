/*
 * Writes one JSON object as the whole body of a servlet response, typed as UTF-8 JSON and flushed
 * at once.
 */
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes JSON answers.
 */
public class JSONUtil {

    public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        response.setContentType("application/json");
        // The encoding is set before the first getWriter call, because the servlet writer fixes
        // its charset when it is obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
        response.getWriter().flush();
    }
}
