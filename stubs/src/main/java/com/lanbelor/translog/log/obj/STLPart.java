/*
 * Stand-in for the maker's transaction log library (outside code): an open part of a transaction log.
 */
package com.lanbelor.translog.log.obj;

public class STLPart {

	private final String name;
	private final String info;
	private final STLIdent ident;
	private boolean communicationPart;

	/** ident: what the part does when it was started for a method, else null. */
	public STLPart(String name, String info, STLIdent ident) {
		this.name = name;
		this.info = info;
		this.ident = ident;
	}

	public STLIdent getIdent() {
		return ident;
	}

	/** The part talks to another system (its time is communication time). */
	public void setIsCommunicationPart() {
		communicationPart = true;
	}

	@Override
	public String toString() {
		return name + (info != null ? " (" + info + ")" : "") + (communicationPart ? " [communication]" : "");
	}
}
