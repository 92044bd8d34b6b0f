/*
 * Stand-in for the outside REST library's request context: the format and callback that the
 * request asks for (f and callback parameters) and the response model.
 */
package com.esri.commons.web.rest.resources;

import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import javax.servlet.http.HttpServletRequest;

public class BaseContext {

  private final Format format;
  private final String callbackFunctionName;
  private final JspObject jspObject = new JspObject();

  public BaseContext(HttpServletRequest request) {
    this.format = Format.fromParameter(request.getParameter("f"));
    this.callbackFunctionName = request.getParameter("callback");
  }

  public Format getFormat() {
    return format;
  }

  public String getCallbackFunctionName() {
    return callbackFunctionName;
  }

  public JspObject getJspObject() {
    return jspObject;
  }
}
