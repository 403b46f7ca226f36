/*
 * Stand-in for the maker's transaction log library (outside code): tells whether a level is
 * logged under a threshold level.
 */
package com.lanbelor.translog.log.obj;

public class STLShouldLog {

	private final STLLevel threshold;

	public STLShouldLog(STLLevel threshold) {
		this.threshold = threshold;
	}

	/** True when the level is at least as severe as the threshold. */
	public boolean shouldLog(STLLevel level) {
		return level != null && level.ordinal() <= threshold.ordinal();
	}

	public boolean debug() {
		return shouldLog(STLLevel.DEBUG);
	}

	public boolean trace() {
		return shouldLog(STLLevel.TRACE);
	}
}
