/*
 * Stand-in for the maker's transaction log library (outside code): a JSON content.
 */
package com.lanbelor.translog.log.obj;

import java.nio.charset.StandardCharsets;

import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;

public class STLContentJSON extends STLContent<JSONObject> {

	public STLContentJSON(JSONObject content, String description) {
		super(content, description);
	}

	@Override
	protected byte[] write(STL stl) {
		return getContent() == null ? new byte[0] : getContent().toString(2).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public JSONObject read(byte[] data) {
		return new JSONObject(new String(data, StandardCharsets.UTF_8));
	}

	@Override
	public String getType() {
		return STLContentTypes.JSON.name();
	}
}
