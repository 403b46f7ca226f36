/*
 * Stand-in for the maker's transaction log library (outside code): a content (a message, a
 * document, ...) kept in the transaction log with a description.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.translog.log.msg.STL;

public abstract class STLContent<T> {

	private final T content;
	private final String description;

	protected STLContent(T content, String description) {
		this.content = content;
		this.description = description;
	}

	public T getContent() {
		return content;
	}

	public String getDescription() {
		return description;
	}

	/** Called by the log when the content is added; a content may act on the log here. */
	public String add(STL stl, STLLevel level) {
		return null;
	}

	/** The bytes the log stores for this content. */
	public final byte[] bytes(STL stl) {
		return write(stl);
	}

	protected abstract byte[] write(STL stl);

	public abstract T read(byte[] data);

	public abstract String getType();
}
