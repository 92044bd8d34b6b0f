/*
 * Holds a list of redirect URI strings and converts it to and from a JSON object containing one
 * array. toJSON writes the array under lookupStrings[0] while fromJSON reads it from
 * lookupStrings[1].
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.ArrayList;
import java.util.List;

public class RedirectURIs extends JSONObject implements JSONSerializable{

	/**
	 * Stored by reference from the setter; toJSON throws NullPointerException if no list was ever
	 * set.
	 */
	private List<String> redirectURIs;
	
	public static final String REDIRECTURIS = "";
    
    private static final String[] lookupStrings;
	static{
		String[] strings = new String[2];
		strings[0] =("").intern();
		strings[1] =("").intern();
		lookupStrings = strings; 
	}

	public List<String> getRedirectURIs() {
		return redirectURIs;
	}

	public void setRedirectURIs(List<String> redirectURIs) {
		this.redirectURIs = redirectURIs;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jso = new JSONObject();
		JSONArray array = new JSONArray();
		for (int i=0; i<this.redirectURIs.size();i++){
			array.put(i, this.redirectURIs.get(i));
		}
		jso.put(lookupStrings[0], array);
		return jso;
	}
	  /**
	   * Copies every array element as a string into a new list, keeping array order.
	   */
	  public static RedirectURIs fromJSON(JSONObject jso) {
		  JSONArray array = jso.getJSONArray(lookupStrings[1]);
		  RedirectURIs redirectURIs = new RedirectURIs();
		  List<String> al = new ArrayList<String>();
		  for (int i=0;i<array.length();i++){
			  al.add(array.getString(i));
		  }
		  redirectURIs.setRedirectURIs(al);
		  return redirectURIs;
	    }
	    
}
