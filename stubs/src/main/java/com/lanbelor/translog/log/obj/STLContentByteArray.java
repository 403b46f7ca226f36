/*
 * Stand-in for the maker's transaction log library (outside code): a binary content.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

public class STLContentByteArray extends STLContent<byte[]> {

	public STLContentByteArray(byte[] content, String description) {
		super(content, description);
	}

	@Override
	protected byte[] write(STL stl) {
		return getContent() == null ? new byte[0] : getContent();
	}

	@Override
	public byte[] read(byte[] data) {
		return data;
	}

	@Override
	public String getType() {
		return STLContentTypes.ByteArray.name();
	}
}
