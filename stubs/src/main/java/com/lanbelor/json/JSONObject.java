/*
 * Stand-in for the maker's JSON library (outside code, not part of this project): a JSON object,
 * handed on to org.json.
 */
package com.lanbelor.json;

import java.util.Map;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) {
		super(source);
	}

	JSONObject(Map<String, ?> map) {
		super(map);
	}

	@Override
	public JSONObject put(String key, boolean value) throws JSONException {
		try {
			super.put(key, value);
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	@Override
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			super.put(key, value);
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}
}
