package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01QueryAck;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;

/**
 * Fills the QAK segment from the queryAck of a PIX or PDQ query response.
 */
public class QAKConverter {

	public static void convertQAK(Segment qak, PRPAIN201310UV02 rsp) throws HL7Exception {
		convertQAK(qak, rsp.getControlActProcess() == null ? null : rsp.getControlActProcess().getQueryAck(), "IHE PIX Query");
	}

	public static void convertQAK(Segment qak, PRPAIN201306UV02 rsp) throws HL7Exception {
		convertQAK(qak, rsp.getControlActProcess() == null ? null : rsp.getControlActProcess().getQueryAck(), "IHE PDQ Query");
	}

	/**
	 * QAK-1 query id, QAK-2 query response code (OK, NF, AE, AR), QAK-3 query name, QAK-4/5/6 total, current
	 * and remaining quantities.
	 */
	private static void convertQAK(Segment qak, MFMIMT700711UV01QueryAck queryAck, String queryName) throws HL7Exception {
		Terser.set(qak, 3, 0, 1, 1, queryName);
		if(queryAck == null)
			return;
		IdentifierSetter.setIdText(qak, 1, queryAck.getQueryId());
		if(queryAck.getQueryResponseCode() != null)
			Terser.set(qak, 2, 0, 1, 1, queryAck.getQueryResponseCode().getCode());
		Terser.set(qak, 4, 0, 1, 1, value(queryAck.getResultTotalQuantity()));
		Terser.set(qak, 5, 0, 1, 1, value(queryAck.getResultCurrentQuantity()));
		Terser.set(qak, 6, 0, 1, 1, value(queryAck.getResultRemainingQuantity()));
	}

	private static String value(INT quantity) {
		return quantity == null ? null : quantity.getValue();
	}
}
