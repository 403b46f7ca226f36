/*
 * Stand-in for the maker's transaction log library (outside code): a text content.
 */
package com.lanbelor.translog.log.obj;

import java.nio.charset.StandardCharsets;

import com.lanbelor.translog.log.msg.STL;

public class STLContentString extends STLContent<String> {

	public STLContentString(String content, String description) {
		super(content, description);
	}

	@Override
	protected byte[] write(STL stl) {
		return getContent() == null ? new byte[0] : getContent().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String read(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public String getType() {
		return STLContentTypes.String.name();
	}
}
