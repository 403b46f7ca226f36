/*
 * Stand-in for the maker's transaction log library (outside code): the actor a log is written for.
 */
package com.lanbelor.translog.log.obj;

public enum STLActor {
	MPI,
	PdqV3
}
