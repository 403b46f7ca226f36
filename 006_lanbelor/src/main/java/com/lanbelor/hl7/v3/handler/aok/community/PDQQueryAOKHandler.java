/*
 * Filters PDQ query responses down to the patient selected by the request's assertion. It relies
 * on the selected patient that AOKCommonHandler.preExecute cached. Subjects whose patient has no
 * grouped id equal to that id (root and extension, ignoring case) are removed, and the query
 * acknowledgement counts are then rewritten. Whether filtered or not, the response is marshalled
 * again and set as the SOAP response. Any failure becomes V3ProcessingFailed.
 */
package com.lanbelor.hl7.v3.handler.aok.community;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.INT;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Arrays;
import java.util.List;

public class PDQQueryAOKHandler extends AOKCommonHandler {

	private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList( //
			HL7V3Action.PDQ_QUERY);

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
	}

	@Override
	public HandlerTerminationCondition postExecute(SusiSoapTransactionInstance trans) throws SException {
		try {
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			if (!PDQQueryAOKHandler.SUPPORTED_ACTIONS.contains(action))
				throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");

			// Null when the assertion carried no patient id, in which case the response passes
			// through unfiltered.
			II selectedPatient = (II) trans.data().cachedObjects().get(CACHED_KEY_SELECTED_PATIENT);
			Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRspBodyRootElem(), true));
			// Only PRPA_IN201306UV02 responses can be filtered; any other response message fails
			// the transaction.
			if (!(msg instanceof PRPAIN201306UV02))
				throw new Exception("Message is not supported.");

			PRPAIN201306UV02 rsp = (PRPAIN201306UV02) msg;
			if (selectedPatient != null && rsp.getControlActProcess() != null && rsp.getControlActProcess().getSubject() != null) {
				// A subject is dropped when any link down to its patient is null, or when none of
				// its grouped ids matches the selected patient.
				boolean changed = rsp.getControlActProcess().getSubject().removeIf(x -> {
					return x == null //
							|| x.getRegistrationEvent() == null //
							|| x.getRegistrationEvent().getSubject1() == null //
							|| x.getRegistrationEvent().getSubject1().getPatient() == null //
							|| !PatientExtractor.extractGroupedIDs(x.getRegistrationEvent().getSubject1().getPatient()).stream() //
									.filter(y -> selectedPatient.getExtension().equalsIgnoreCase(y.getExtension()) //
											&& selectedPatient.getRoot().equalsIgnoreCase(y.getRoot()))
									.findAny().isPresent();
				});

				// Counts are rewritten only when something was removed. Example: 3 subjects with 1
				// kept gives total and current quantity 1 and remaining 0. If all are removed, the
				// response code becomes NF.
				if (changed) {
					INT newQuantity = new INT();
					newQuantity.setValue(Integer.toString(rsp.getControlActProcess().getSubject().size()));

					INT remainingQuantity = new INT();
					remainingQuantity.setValue("0");

					rsp.getControlActProcess().getQueryAck().setResultTotalQuantity(newQuantity);
					rsp.getControlActProcess().getQueryAck().setResultCurrentQuantity(newQuantity);
					rsp.getControlActProcess().getQueryAck().setResultRemainingQuantity(remainingQuantity);
					if (rsp.getControlActProcess().getSubject().size() == 0)
						rsp.getControlActProcess().getQueryAck().setQueryResponseCode(CodeCreator.createCode("NF", CS.class));
				}
			}
			// The response is rebuilt from rsp even when nothing changed.
			trans.data().createSetSoapRsp(MessageMarshaller.toDocument(rsp).getDocumentElement(), trans.stl());
		} catch (Exception e) {
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}

		return HandlerTerminationCondition.CONTINUE;
	}

}
