/*
 * Declares the numbered NZ outcome codes of patient synchronisation with the ZPI as
 * SExceptionInfoMPISync constants, plus a static process step that decides whether an outcome
 * stops the current operation. Every constant is a client fault, externally returnable and
 * protocol specific under the ZPISync prefix. Most are NOTICE, and NZ_2, NZ_6_FE, NZ_11_FE and
 * NZ_11_ME are ERROR. Process acts on that level: it always writes a text log line, then either
 * rethrows the exception or records it and lets the caller go on. Three instance flags read
 * boolean attributes from the base class's cob() object and default to false.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

public final class SExceptionInfoMPISync extends SExceptionInfo {

	/**
	 * init
	 */
	public static void init() {
	}

	/* ********************************************************************* *
	 *						B A S E   C L A S S								 *
	 * ********************************************************************* */

	/**
	 * constructor
	 */
	private SExceptionInfoMPISync(ClientServerFault clientServer,
			ExternalReturnable externReturnable, STLLevel level, String text,
			String code) {
		// Prefix and ProtocolSpecificError.YES are fixed here, so each constant chooses only fault
		// side, returnability, level, text and code.
		super(level, text, ExceptionPrefix.ZPISync, code, clientServer,
				externReturnable, ProtocolSpecificError.YES);
	}

	/* ********************************************************************* *
	 *							C O N S T A N T S						 *
	 * ********************************************************************* */

	public static final SExceptionInfoMPISync NZ_0 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"The patient doesn't have a global identifier", "NZ-0");
	public static final SExceptionInfoMPISync NZ_1 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"the SVNR might be wrong or unknown (no CPID exists)", "NZ-1");
	/**
	 * Its ERROR level is what process compares against the ERROR threshold, so this outcome is
	 * rethrown instead of only being logged.
	 */
	public static final SExceptionInfoMPISync NZ_2 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.ERROR,
			"ZPI forward failed (no CPID exists)", "NZ-2");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_3 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"The SVNR was removed in the local system (CPID is removed)",
			"NZ-3");
	/**
	 * The -RE suffix marks a removal failure tied to its parent code; NZ_3_RE, NZ_4_RE, NZ_7_RE,
	 * NZ_11_RE and NZ_12_RE share the same text and differ only in code.
	 */
	public static final SExceptionInfoMPISync NZ_3_RE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI removal failed", "NZ-3-RE");
	public static final SExceptionInfoMPISync NZ_4 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			STLLevel.NOTICE,
			"The SVNR has changed in the local system or disappeared from ZPI (CPID is removed)",
			"NZ-4");
	public static final SExceptionInfoMPISync NZ_4_RE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI removal failed", "NZ-4-RE");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_5 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI forward failed (CPID exists)", "NZ-5");
	public static final SExceptionInfoMPISync NZ_6 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"SVNR might be wrong (CPID exists)", "NZ-6");
	/**
	 * Same text as NZ_6 but ERROR level, so only the code and level separate this stopping variant
	 * from the notice.
	 */
	public static final SExceptionInfoMPISync NZ_6_FE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.ERROR,
			"SVNR might be wrong (CPID exists)", "NZ-6-FE");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_7 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"Survivor does not exist anymore (merge)", "NZ-7");
	public static final SExceptionInfoMPISync NZ_7_RE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI removal failed", "NZ-7-RE");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_10 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"Local patient merge (merge)", "NZ-10");
	/**
	 * NZ_10 and NZ_11 carry identical text, so logs separate them only by code.
	 */
	public static final SExceptionInfoMPISync NZ_11 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"Local patient merge (merge)", "NZ-11");
	/**
	 * The -FE and -ME variants of NZ_11 are ERROR, while NZ_11 and NZ_11_RE stay NOTICE.
	 */
	public static final SExceptionInfoMPISync NZ_11_FE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.ERROR,
			"ZPI forward failed (merge)", "NZ-11-FE");
	public static final SExceptionInfoMPISync NZ_11_ME = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.ERROR,
			"Donor does not match unidentified Survivor (merge)", "NZ-11-ME");
	public static final SExceptionInfoMPISync NZ_11_RE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI removal failed", "NZ-11-RE");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_12 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"Donor does not match Survivor (merge)", "NZ-12");
	public static final SExceptionInfoMPISync NZ_12_RE = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI removal failed", "NZ-12-RE");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_13 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"ZPI Community ID mismatch", "NZ-13");
	// -------------------------------------------------------------------------
	public static final SExceptionInfoMPISync NZ_14 = new SExceptionInfoMPISync(
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES, STLLevel.NOTICE,
			"Local Community ID removed", "NZ-14");
	// -------------------------------------------------------------------------

	public boolean automaticQueueProcessing() {
		// Returns false when cob() is null and when the attribute is absent, so the feature stays
		// off unless it is set to true. cob() is called twice, once for the null check and once
		// for the read.
		return cob() != null ? cob().getAttrValBool(
				"automaticQueueProcessing", false)
				: false;
	}

	public boolean xdsEnabled() {
		// Same null-safe read as above, for the xdsEnabled attribute, with false as the default.
		return cob() != null ? cob().getAttrValBool(
				"xdsEnabled", false)
				: false;
	}

	public boolean kbsEnabled() {
		// Same pattern for kbsEnabled; a missing cob() or attribute yields false.
		return cob() != null ? cob().getAttrValBool(
				"kbsEnabled", false)
				: false;
	}

	/**
	 * Process this exception info, resulting in either an exception thrown or a log record
	 * being stored. Note that if no exception is thrown, the operation currently processing
	 * can continue.
	 * 
	 * @param e the exception to process
	 * @param stl the STL to log on
	 * @throws SException thrown only if the exception level is ERROR or higher
	 */
	public static void process(SException e, STL stl) throws SException {
		String log;

		// Built from e.toString(), so a null e fails here with a NullPointerException before
		// anything is logged.
		log = "processing SExceptionInfoMPISync :" + e.toString();
		// Logged at e's own level before the decision, so an exception that gets rethrown still
		// leaves this text line behind.
		stl.log(e.getInfo().getLevel(), log);
		// Reuses the logging threshold check, with ERROR as the cut-off, to choose between
		// throwing and continuing; for example, NZ_1 at NOTICE falls below it and is only
		// recorded.
		STLShouldLog should = new STLShouldLog(STLLevel.ERROR);

		if (should.shouldLog(e.getInfo().getLevel()))
			throw e;
		// Reached only when e is not rethrown: the callback is switched off on e itself before e
		// is logged, and the caller then proceeds.
		e.suppressErrorCallBack(true);
		// A second record at the same level, this time the whole exception wrapped in
		// STLException.
		stl.log(e.getInfo().getLevel(), new STLException(e));
	}
}
