/*
 * Stand-in for the maker's transaction log library (outside code): the action a log is written for.
 */
package com.lanbelor.translog.log.obj;

public enum STLAction {
	Action_StartService,
	Action_StopService,
	Action_Transaction;

	public String value() {
		return name();
	}
}
