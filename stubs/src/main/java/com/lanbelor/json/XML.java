/*
 * Stand-in for the maker's JSON library (outside code, not part of this project): XML to JSON,
 * handed on to org.json.
 */
package com.lanbelor.json;

public class XML {

	private XML() {
	}

	public static JSONObject toJSONObject(String xml, boolean keepStrings) throws JSONException {
		try {
			return new JSONObject(org.json.XML.toJSONObject(xml, keepStrings).toMap());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}
}
