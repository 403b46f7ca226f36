/*
 * Builds a code holder from an acknowledgement detail by copying its code, code system and text. A
 * null detail, code or text leaves the matching fields unset.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.fq.review.client.CodeHolder;
import com.lanbelor.fq.review.interfaces.Code;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

public class MPICode extends CodeHolder implements Code
{
	private static final long serialVersionUID = 1259702328302971126L;
	
	public MPICode(AcknowledgementDetail in)
	{
		if(in != null)
		{
			if(in.getCode() != null)
			{
				this.setCode(in.getCode().getCode());
				this.setCodeSystem(in.getCode().getCodeSystem());
			}
			
			if(in.getText() != null)
			{
				this.setText(in.getText().getValue());
			}
		}
	}
}
