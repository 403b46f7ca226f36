/*
 * Returns a FHIR R4 Patient's NHS number, taken from its first identifier only when that
 * identifier's system is the NHS number URI.
 */
package com.lanbelor.uk.pds.fhir.r4.extractor;

import com.lanbelor.translog.log.msg.STL;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;

public class PatientExtractorR4 {

	
	private PatientExtractorR4() {
		
	}
	
	public static String  extractNhs(Patient patient, STL log) {
		log.info("extractNhs");
		
		// Later identifiers are never checked, even if they carry the NHS number.
		if((patient.hasIdentifier()) && (! patient.getIdentifier().isEmpty())
				&& (! patient.getIdentifier().get(0).isEmpty())
				&& ("https://fhir.nhs.uk/Id/nhs-number".equals(patient.getIdentifier().get(0).getSystem()))) {
			
			log.info("  NHS: " + patient.getIdentifier().get(0).getValue());
			
			return patient.getIdentifier().get(0).getValue();
		}
		
		return null;
		
	}
	
}
