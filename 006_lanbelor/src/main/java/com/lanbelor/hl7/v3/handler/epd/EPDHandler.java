/*
 * Extends the HL7 V3 request/response handler with the patient domain settings that its subclasses
 * check requests against. When the class loads, it reads the MPI domains and the EPR domain from
 * the handler's filter resources.
 */
package com.lanbelor.hl7.v3.handler.epd;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.hl7.v3.handler.HL7RqRspHandler;

import java.util.List;

public class EPDHandler extends HL7RqRspHandler {

    protected List<Domain> mpiDomains;
    protected Domain eprDomain;

    public EPDHandler() {
        super();
    }

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        try {
            // Subclasses use these fields only after calling super.classLoaded(). Any failure
            // here, including a resource of the wrong type, surfaces as a CodeSystemException.
            mpiDomains = ((Domains)handler().filter().resource("mpiDomains")).list();
            eprDomain = (Domain)handler().filter().resource("eprDomain");
        } catch (Exception e) {
            throw new CodeSystemException("Unable to read mpiDomains", e);
        }
    }

}
