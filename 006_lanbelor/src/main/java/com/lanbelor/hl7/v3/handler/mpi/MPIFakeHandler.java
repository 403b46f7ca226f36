/*
 * Answers patient insert, update and merge requests locally: it builds a response message from the
 * request itself and sets it as the transaction's SOAP response. Other actions continue unchanged.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.Arrays;
import java.util.List;

public class MPIFakeHandler extends SOAPExecutionHandler<SusiSoapTransactionInstance>
{
	private static List<HL7V3Action> RQ_SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PATIENT_INSERT, HL7V3Action.PATIENT_UPDATE, HL7V3Action.PATIENT_MERGE);
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException
	{
		try
		{
			HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
			if(!RQ_SUPPORTED_ACTIONS.contains(action))
				return HandlerTerminationCondition.CONTINUE;
			Message msg = MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
			// The response is created with a null String argument and marshalled to a DOM element
			// before it is set.
			trans.data().createSetSoapRsp(MessageMarshaller.toDocument(ResponseMessageCreator.createResponseMessage(msg, (String)null)).getDocumentElement(), trans.stl());
		}
		catch(Exception e)
		{
			// Any failure, including a request that cannot be unmarshalled, is wrapped as a
			// V3ProcessingFailed SException.
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}
		// Returns null, not CONTINUE, once a response has been set.
		return null;
	}
}
