/*
 * Stand-in for the maker's exception library (outside code): an exception info with its level,
 * text, code and how it may be returned.
 */
package com.lanbelor.exception.info;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

public class SExceptionInfo extends SExceptionInfoBase {

	public enum ClientServerFault { SERVER, CLIENT }
	public enum ExternalReturnable { YES, NO }
	public enum ProtocolSpecificError { YES, NO }

	public static final SExceptionInfo GenericProcessingException = new SExceptionInfo(STLLevel.ERROR,
			"Generic processing exception", "GENERIC-PROCESSING-EXCEPTION");

	private final STLLevel level;
	private final String text;
	private final ExceptionPrefix prefix;
	private final String code;
	private final ClientServerFault clientServerFault;
	private final ExternalReturnable externalReturnable;
	private final ProtocolSpecificError protocolSpecificError;

	public SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServerFault,
			ExternalReturnable externalReturnable, ProtocolSpecificError protocolSpecificError) {
		super(code);
		this.level = level;
		this.text = text;
		this.prefix = prefix;
		this.code = code;
		this.clientServerFault = clientServerFault;
		this.externalReturnable = externalReturnable;
		this.protocolSpecificError = protocolSpecificError;
	}

	public SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServerFault,
			ExternalReturnable externalReturnable) {
		this(level, text, prefix, code, clientServerFault, externalReturnable, ProtocolSpecificError.NO);
	}

	public SExceptionInfo(STLLevel level, String text, String code) {
		this(level, text, null, code, ClientServerFault.SERVER, ExternalReturnable.NO, ProtocolSpecificError.NO);
	}

	@Override
	public STLLevel getLevel() {
		return level;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public ExternalReturnable externalReturnable() {
		return externalReturnable;
	}

	@Override
	public ProtocolSpecificError protokollSpecificError() {
		return protocolSpecificError;
	}

	/** The configuration object of this info; the stand-in configures none, so null. */
	public CodeObject cob() {
		return null;
	}

	@Override
	public String toString() {
		return (prefix == null ? "" : prefix + ":") + code + " " + clientServerFault + " " + level + " " + text;
	}
}
