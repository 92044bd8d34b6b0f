/*
 * Stand-in for the outside REST library's response formats (the f parameter).
 */
package com.esri.commons.web.rest;

public enum Format {
  JSON, PJSON, TJSON, HTML;

  public static Format fromParameter(String value) {
    for (Format format : values()) {
      if (format.name().equalsIgnoreCase(value)) {
        return format;
      }
    }
    return HTML;
  }
}
