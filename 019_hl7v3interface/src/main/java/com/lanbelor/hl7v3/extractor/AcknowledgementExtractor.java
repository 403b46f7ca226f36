package com.lanbelor.hl7v3.extractor;

import java.util.List;
import java.util.stream.Collectors;

import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.interfaces.Acknowledgement;
import com.lanbelor.hl7v3.ws.interfaces.ControlActProcess;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

/**
 * Judges the acknowledgements of HL7 v3 answers (MCCI_IN000002UV01, PRPA_IN201306UV02, PRPA_IN201310UV02).
 */
public class AcknowledgementExtractor {

	/**
	 * @return true when there is an acknowledgement and each one is AA or CA
	 */
	public static boolean isSuccess(List<? extends Acknowledgement> acknowledgements) {
		return acknowledgements != null && !acknowledgements.isEmpty()
				&& acknowledgements.stream().allMatch(a -> a.getTypeCode() != null
						&& ("AA".equals(a.getTypeCode().getCode()) || "CA".equals(a.getTypeCode().getCode())));
	}

	/**
	 * @return true when the acknowledgements succeed and a query acknowledgement, if any, answers OK or NF
	 */
	public static boolean isSuccess(ResponseMessage msg) {
		if (msg == null || !isSuccess(msg.getAcknowledgement()))
			return false;
		String queryResponse = queryResponseCode(msg.getControlActProcess());
		return queryResponse == null || "OK".equals(queryResponse) || "NF".equals(queryResponse);
	}

	/**
	 * @return the acknowledgement codes with the code and text of their details, and the query response code
	 */
	public static String extractErrorDetails(ResponseMessage msg) {
		if (msg == null)
			return null;
		String ret = msg.getAcknowledgement().stream().map(a -> (a.getTypeCode() == null ? null : a.getTypeCode().getCode())
				+ a.getAcknowledgementDetail().stream().map(d -> " [" + (d.getCode() == null ? "" : d.getCode().getCode())
						+ (d.getText() == null ? "" : " " + d.getText().getValue()) + "]").collect(Collectors.joining()))
				.collect(Collectors.joining("; "));
		String queryResponse = queryResponseCode(msg.getControlActProcess());
		return queryResponse == null ? ret : ret + "; queryResponseCode " + queryResponse;
	}

	private static String queryResponseCode(ControlActProcess controlActProcess) {
		if (controlActProcess == null || !JaxbTree.has(controlActProcess, "queryAck"))
			return null;
		Object queryAck = JaxbTree.get(controlActProcess, "queryAck");
		CS code = queryAck == null ? null : (CS) JaxbTree.get(queryAck, "queryResponseCode");
		return code == null ? null : code.getCode();
	}
}
