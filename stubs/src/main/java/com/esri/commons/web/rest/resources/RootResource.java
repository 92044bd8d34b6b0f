/*
 * Stand-in for the outside REST library's resource base. JSON formats answer the JSON that
 * generateJsonString writes; HTML answers a plain page that shows the same JSON, since the
 * views are not part of this program. Errors answer {"status":"error","messages":[..],"code":n}.
 */
package com.esri.commons.web.rest.resources;

import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.HttpExceptionMapper;
import com.esri.commons.web.rest.JsonConverterException;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class RootResource {

  protected BaseContext baseContext;
  protected HttpServletRequest httpServletRequest;

  @Context
  public void setHttpServletRequest(HttpServletRequest request) {
    this.httpServletRequest = request;
    this.baseContext = new BaseContext(request);
  }

  protected String generateJsonString(JspObject object) throws JsonConverterException {
    return HttpExceptionMapper.toJSON((HttpException) object.getObject()).toString();
  }

  protected Response.ResponseBuilder buildResponse(EntityTag entityTag, URI view, JspObject object) {
    Response.ResponseBuilder builder = render(object);
    if (entityTag != null) {
      builder.tag(entityTag);
    }
    return builder;
  }

  protected Response.ResponseBuilder buildErrorResponse(JspObject object) {
    Object error = object.getObject();
    HttpException exception;
    if (error instanceof HttpException) {
      exception = (HttpException) error;
    } else {
      Throwable cause = (Throwable) error;
      int code = cause.getClass().getSimpleName().contains("NotFound") ? 404 : 500;
      exception = new HttpException(code, cause.getMessage(), cause, null);
    }
    object.setObject(exception);
    return render(object).status(exception.getErrorCode());
  }

  private Response.ResponseBuilder render(JspObject object) {
    String json;
    try {
      json = generateJsonString(object);
    } catch (JsonConverterException e) {
      return Response.serverError().entity(e.getMessage()).type("text/plain");
    }
    if (baseContext.getFormat() == Format.HTML) {
      if (json == null) {
        Object value = object.getObject();
        json = String.valueOf(value instanceof JSONSerializable ? ((JSONSerializable) value).toJSON() : value);
      }
      String page = "<html><body><pre>" + json.replace("&", "&amp;").replace("<", "&lt;")
          + "</pre></body></html>";
      return Response.ok(page, "text/html;charset=UTF-8");
    }
    return Response.ok(json, "application/json;charset=UTF-8");
  }
}
