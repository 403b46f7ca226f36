/*
 * Reuses the duplicates-resolved mapping for a patient identifier change and tags the result by
 * appending a CHANGE_ID reason code to its control act process.
 */
package com.lanbelor.hl7v3.mapping.v2v3.pix;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

public class ChangePatientIDMapper extends DuplicatesResolvedMapper {

    @Override
    protected PRPAIN201304UV02 map(Message msg, HL7v2MapperConfiguration mapperConfiguration) throws Exception {

        PRPAIN201304UV02 ret = super.map(msg, mapperConfiguration);

        // The reason code is added only when the parent built a message with a control act
        // process; otherwise the result passes through unchanged.
        if (ret != null && ret.getControlActProcess() != null) {
            ret.getControlActProcess().getReasonCode().add(CodeCreator.createCode("CHANGE_ID", CE.class));
        }

        return ret;
    }
}
