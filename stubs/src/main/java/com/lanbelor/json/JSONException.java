/*
 * Stand-in for the maker's JSON library (outside code, not part of this project): its unchecked
 * exception. The work is handed on to org.json.
 */
package com.lanbelor.json;

public class JSONException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
