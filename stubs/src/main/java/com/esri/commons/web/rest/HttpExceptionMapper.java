/*
 * Stand-in for the outside REST library's answer to an HttpException that leaves a resource:
 * {"status":"error","messages":[..],"code":n} with that HTTP status.
 */
package com.esri.commons.web.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpExceptionMapper implements ExceptionMapper<HttpException> {

  @Override
  public Response toResponse(HttpException exception) {
    return Response.status(exception.getErrorCode()).type("application/json;charset=UTF-8")
        .entity(toJSON(exception).toString()).build();
  }

  public static JSONObject toJSON(HttpException exception) {
    JSONArray messages = new JSONArray();
    messages.put(String.valueOf(exception.getMessage()));
    for (String detail : exception.getDetails()) {
      messages.put(detail);
    }
    JSONObject json = new JSONObject();
    json.put("status", "error");
    json.put("messages", messages);
    json.put("code", exception.getErrorCode());
    return json;
  }
}
