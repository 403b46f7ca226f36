/*
 * Turns the Schematron failed assertions handed over by the base handler into HL7 V3
 * acknowledgement details. When at least one detail is error-level, it logs the details, sets an
 * HL7 V3 response built from the request as the SOAP reply, and stops the transaction. Assertion
 * roles map to levels as follows: info gives I, warning or warn gives W, and every other role or a
 * missing role gives E.
 */
package com.lanbelor.hl7.v3.validation.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.susi.soap.handler.SoapSchematronValidationHandler;
import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SchematronValidationHandler extends SoapSchematronValidationHandler {

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
	}
	
	@Override
	protected HandlerTerminationCondition process(SusiSoapTransactionInstance trans, List<FailedAssert> result) throws SException {
		try { 
			// A null result means nothing to report, so processing continues.
			if(result != null) {
				List<AcknowledgementDetailHolder> acks = convertFailedAsserts(result);
				// Only E-level details trigger a reply. A result containing only info or warning
				// assertions lets the transaction continue, and those details are not sent.
				if(acks.stream().anyMatch(x -> AcknowledgementDetailType.E == x.getDetailTypeCode())) {
					// The details are logged one per line using their toString form.
					trans.stl().error("The message is NOT compliant with the Schematron", acks.stream().map(AcknowledgementDetailHolder::toString).collect(Collectors.joining("\n")));
					Message outBound = ResponseMessageCreator.createResponseMessage(MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem()), acks);
					trans.data().createSetSoapRsp(MessageMarshaller.toDocument(outBound).getDocumentElement(), trans.stl());
					return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
				}
			}
		} catch(Exception e) {
			// Any failure while converting, unmarshalling or marshalling is rethrown as
			// MessageValidationFailed with this handler's config hierarchy.
			throw new SException(SExceptionInfoHl7V3Server.MessageValidationFailed, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Returns null only for null input, which process never passes. Otherwise it returns one
	 * holder per assertion, in order.
	 */
	private static List<AcknowledgementDetailHolder> convertFailedAsserts(List<FailedAssert> failedAsserts) {
		List<AcknowledgementDetailHolder> ret = null;
		if(failedAsserts != null) {
			ret = new ArrayList<>();
			for(FailedAssert detail : failedAsserts) {
				// E is the default, so an assertion without a role counts as an error.
				AcknowledgementDetailType level = AcknowledgementDetailType.E;
				if(detail.getRole() != null) {
					// Matching is case-insensitive; for example, the role "Warn" lowercases to
					// "warn" and maps to W.
					switch (detail.getRole().toLowerCase()) {
					case "info":
						level = AcknowledgementDetailType.I;
						break;
					case "warning":
					case "warn":
						level = AcknowledgementDetailType.W;
						break;
					// The fatal spellings and unknown roles both end up as E, the same as the
					// default.
					case "fatal":
					case "fatal_error":
					case "fatalerror":
						level = AcknowledgementDetailType.E;
						break;
	
					default:
						level = AcknowledgementDetailType.E;
						break;
					}
				}
				// The assertion's flag becomes the CE code, and its location and text fill the
				// detail's location and text.
				AcknowledgementDetailHolder holder = new AcknowledgementDetailHolder(CodeCreator.createCode(detail.getFlag(),
		        		CE.class), level, detail.getLocation(), detail.getText());
				ret.add(holder);
			}
		}
		return ret;
	}
}
