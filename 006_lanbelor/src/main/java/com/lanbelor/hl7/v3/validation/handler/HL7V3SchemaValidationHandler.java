/*
 * Validates the single SOAP body root element of an incoming request against the HL7 V3 XML
 * schema. When the report is invalid and yields at least one error-level acknowledgement detail,
 * the handler does three things. It logs an exception and the full report, builds an HL7 V3
 * response carrying those details, and sets that response as the SOAP reply before stopping the
 * transaction. convertReport turns the report's errors and fatal errors into acknowledgement
 * details. Any failure along the way becomes an UnableToParseHL7V3Rsp exception.
 */
package com.lanbelor.hl7.v3.validation.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.validator.HL7V3Validator;
import com.lanbelor.hl7v3.validator.ValidationReport;
import com.lanbelor.hl7v3.validator.ValidationResult;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.ArrayList;
import java.util.List;

public class HL7V3SchemaValidationHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance> {

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
	}
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		ValidationReport report = null;
		try { 
			report = HL7V3Validator.validate(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
			if(!report.isValid()) {
				List<AcknowledgementDetailHolder> acks = convertReport(report);
				// convertReport marks every detail as E, so any non-empty list triggers the reply.
				// An invalid report whose error and fatal-error lists are null or empty gives an
				// empty list, and the transaction continues.
				if(acks != null && acks.stream().filter(x -> AcknowledgementDetailType.E == x.getDetailTypeCode()).findAny().isPresent()) {
					trans.stl().addException(STLLevel.ERROR, new STLException(new Exception("Message validation against XML Schema failed!")));
					// The report text is logged in full, while the reply carries only the
					// converted details.
					trans.stl().addContent(STLLevel.ERROR, new STLContentString(report.toString(), "Validation Report"));
					Message outBound = ResponseMessageCreator.createResponseMessage(MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem()), acks);
					trans.data().createSetSoapRsp(MessageMarshaller.toDocument(outBound).getDocumentElement(), trans.stl());
					// Ends processing here with the acknowledgement reply already set as the SOAP
					// response.
					return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
				}
			}
		} catch(Exception e) {
			// Validation, unmarshalling and marshalling failures alike are wrapped with the
			// executing handler's config hierarchy.
			throw new SException(SExceptionInfoHl7V3Server.UnableToParseHL7V3Rsp, e.getMessage(), trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Returns null only for a null report; otherwise it returns a list that may be empty. For
	 * example, 2 errors plus 1 fatal error give 3 holders, all of type E.
	 */
	private static List<AcknowledgementDetailHolder> convertReport(ValidationReport report) {
		List<AcknowledgementDetailHolder> ret = null;
		if(report != null) {
			List<ValidationResult> failedAsserts = new ArrayList<>();
			if(report.getErrors() != null) {
				failedAsserts.addAll(report.getErrors());
			}
			if(report.getFatalErrors() != null) {
				failedAsserts.addAll(report.getFatalErrors());
			}
			ret = new ArrayList<>();
			for(ValidationResult detail : failedAsserts) {
				// Every holder gets the same SchemaValidationFailed code, and each uses its own
				// xpath as location and its cause as text.
				AcknowledgementDetailHolder holder = new AcknowledgementDetailHolder(CodeCreator.createCode(SExceptionInfoHl7V3Server.SchemaValidationFailed.getCode(),
		        		CE.class), AcknowledgementDetailType.E, detail.getXpath(), detail.getCause());
				ret.add(holder);
			}
		}
		return ret;
	}
}
