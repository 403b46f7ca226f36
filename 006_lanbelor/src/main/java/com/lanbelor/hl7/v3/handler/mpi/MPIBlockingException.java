/*
 * Checked exception holding only a message, thrown by ClientUtils.process for blocking failures.
 */
package com.lanbelor.hl7.v3.handler.mpi;

public class MPIBlockingException extends Exception
{
	private static final long serialVersionUID = 2866030585982780555L;

	public MPIBlockingException(String message)
	{
		super(message);
	}
}
