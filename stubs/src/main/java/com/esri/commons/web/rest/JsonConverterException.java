/*
 * Stand-in for the outside REST library's error in writing a response as JSON.
 */
package com.esri.commons.web.rest;

public class JsonConverterException extends Exception {
}
