/*
 * Carries an MPI integration failure with an optional list of acknowledgement details and a
 * blocking flag. ClientUtils.process uses the flag to decide between throwing an
 * MPIBlockingException and only logging.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

import java.util.List;

public class MPIIntegrationException extends SException
{
	private static final long serialVersionUID = -7991645402417589838L;
	/**
	 * False unless a constructor that takes the flag sets it.
	 */
	private boolean blocking;

	/**
	 * Null unless the exception is built from acknowledgement details; getMpiAckCodes returns the
	 * stored list itself.
	 */
	private List<AcknowledgementDetail> mpiAckCodes;
	
	public MPIIntegrationException(SExceptionInfoBase info, String text)
	{
		// Every constructor passes a null String as the third SException argument.
		super(info, text, (String)null);
	}
	
	public MPIIntegrationException(SExceptionInfoBase info, String text, Throwable e)
	{
		super(info, text, (String)null, e);
	}

	public MPIIntegrationException(SExceptionInfoBase info, String text, List<AcknowledgementDetail> mpiAckCodes)
	{
		super(info, text, (String)null);
		this.mpiAckCodes = mpiAckCodes;
	}
	
	public MPIIntegrationException(SExceptionInfoBase info, String text, Throwable e, boolean blocking)
	{
		super(info, text, (String)null, e);
		this.blocking = blocking;
	}

	public MPIIntegrationException(SExceptionInfoBase info, String text, List<AcknowledgementDetail> mpiAckCodes, boolean blocking)
	{
		super(info, text, (String)null);
		this.mpiAckCodes = mpiAckCodes;
		this.blocking = blocking;
	}

	public List<AcknowledgementDetail> getMpiAckCodes()
	{
		return mpiAckCodes;
	}

	public boolean isBlocking()
	{
		return blocking;
	}
	
}
