/*
 * Defines a fixed set of error descriptors for failures while syncing patients with a local PIX, a
 * remote MPI and forwarding to KBS or XDS, each built once as a static SExceptionInfo. Every
 * constant has the same shape: ERROR level, the ZPISync prefix, client fault, externally
 * returnable and protocol specific. Entries therefore differ only in message text and code.
 * Calling the empty init method loads the class, which makes the JVM create all static constants
 * before anything reads them.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * Holds constants only, and each of them is a plain SExceptionInfo built with the seven-argument
 * base constructor, not with the private constructor of this class.
 */
public final class SExceptionInfoLocalMPISync extends SExceptionInfo {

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
	private SExceptionInfoLocalMPISync(ClientServerFault clientServer,
			ExternalReturnable externReturnable, STLLevel level, String text,
			String code) {
		// Always tags with the ZPISync prefix and calls the six-argument base constructor, which
		// takes no ProtocolSpecificError value.
		super(level, text, ExceptionPrefix.ZPISync, code, clientServer,
				externReturnable);
	}

	/* ********************************************************************* *
	 *							C O N S T A N T S						 *
	 * ********************************************************************* */

	//MPI
	public static final SExceptionInfo LOCAL_MPI_INTEGRATION_UPDATE_INFO = new SExceptionInfo(
			STLLevel.ERROR,
			"Updating The Patient in the local PIX failed",
			ExceptionPrefix.ZPISync, "LOCAL-MPI-INTEGRATION-UPDATE",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * Local PIX insert and update failures have separate codes, so a log shows which write was
	 * attempted.
	 */
	public static final SExceptionInfo LOCAL_MPI_INTEGRATION_INSERT_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Inserting The Patient in the local PIX failed",
			ExceptionPrefix.ZPISync, "LOCAL-MPI-INTEGRATION-INSERT",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * Local PIX PDQ failures get their own code, so logs can tell them apart from the MPI PDQ
	 * entries further down.
	 */
	public static final SExceptionInfo LOCAL_MPI_INTEGRATION_FEED_PDQ_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PDQ Query to the Local PIX failed.",
			ExceptionPrefix.ZPISync, "LOCAL-MPI-INTEGRATION-FEED-PDQ-INFO",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * Counted as a client fault like every entry here, which fits a message that fails the HL7V3
	 * schema check.
	 */
	public static final SExceptionInfo MPI_XML_VALIDATION_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The provided message is not compliant with the HL7V3 schema",
			ExceptionPrefix.ZPISync, "MPI-XML-VALIDATION",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * Shares its message text word for word with MPI_INTEGRATION_PDQ_QUERY_INFO; only the code,
	 * ending in FEED-PDQ-INFO here, tells the two apart in a log or response.
	 */
	public static final SExceptionInfo MPI_INTEGRATION_FEED_PDQ_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PDQ Query to the MPI failed.",
			ExceptionPrefix.ZPISync, "MPI-INTEGRATION-FEED-PDQ-INFO",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	public static final SExceptionInfo KBS_FORWARD_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Sending Message to the KBS failed",
			ExceptionPrefix.ZPISync, "MPI-KBS-FORWARD",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	public static final SExceptionInfo XDS_FORWARD_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Sending Message to the XDS failed",
			ExceptionPrefix.ZPISync, "MPI-XDS-FORWARD",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	public static final SExceptionInfo GENERIC_DELETE_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Deleting the CPID from the MPI failed",
			ExceptionPrefix.ZPISync, "MPI-DELETE",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * Connection failures are flagged as client fault and externally returnable too, the same as
	 * the content-related entries.
	 */
	public static final SExceptionInfo MPI_CONNECTION_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Connection to the MPI failed",
			ExceptionPrefix.ZPISync, "MPI-CONNECTION",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	public static final SExceptionInfo MPI_INTEGRATION_PDQ_QUERY_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PDQ Query to the MPI failed.",
			ExceptionPrefix.ZPISync, "MPI-INTEGRATION-PDQ-QUERY-INFO",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	public static final SExceptionInfo MPI_INTEGRATION_PIX_QUERY_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PIX Query to the MPI failed.",
			ExceptionPrefix.ZPISync, "MPI-INTEGRATION-PIX-QUERY-INFO",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);

	/**
	 * A new entry must pass all seven base arguments, ProtocolSpecificError included, to keep the
	 * same shape as the rest.
	 */
	public static final SExceptionInfo MPI_INTEGRATION_PIX_FEED_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PIX FEED to the MPI failed.",
			ExceptionPrefix.ZPISync, "MPI-INTEGRATION-PIX-FEED-INFO",
			SExceptionInfo.ClientServerFault.CLIENT,
			SExceptionInfo.ExternalReturnable.YES,
			SExceptionInfo.ProtocolSpecificError.YES);
	

}
