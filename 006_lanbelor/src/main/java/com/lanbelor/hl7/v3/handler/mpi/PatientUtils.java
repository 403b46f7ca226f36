package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.hl7v3.ws.interfaces.Acknowledgement;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls a PIX/PDQ server through a client and turns its failures into MPIIntegrationExceptions.
 */
public class PatientUtils
{
	private static final List<String> ERROR_ACK_CODES = Arrays.asList("AE", "AR", "CE", "CR");

	@FunctionalInterface
	public interface ServerCall
	{
		Object call(Object client, Object request) throws Exception;
	}

	/**
	 * Returns the server's answer. A failing call becomes an MPIIntegrationException of
	 * connectionInfo; an answer with an error acknowledgement (AE, AR, CE, CR) one of responseInfo
	 * carrying the acknowledgement details.
	 */
	public static Object callServer(ServerCall call, Object client, Object request, String errorText, SExceptionInfo connectionInfo, SExceptionInfo responseInfo, boolean blocking) throws MPIIntegrationException
	{
		Object rsp;
		try
		{
			rsp = call.call(client, request);
		}
		catch(Exception e)
		{
			throw new MPIIntegrationException(connectionInfo, errorText, e, blocking);
		}
		if(rsp instanceof ResponseMessage)
		{
			boolean error = false;
			List<AcknowledgementDetail> details = new ArrayList<AcknowledgementDetail>();
			for(Acknowledgement ack : ((ResponseMessage) rsp).getAcknowledgement())
			{
				error |= ack.getTypeCode() != null && ERROR_ACK_CODES.contains(ack.getTypeCode().getCode());
				details.addAll(ack.getAcknowledgementDetail());
			}
			if(error)
				throw new MPIIntegrationException(responseInfo, errorText, details, blocking);
		}
		return rsp;
	}
}
