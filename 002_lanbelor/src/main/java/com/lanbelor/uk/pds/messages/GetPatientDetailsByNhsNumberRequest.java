/*
 * Builds the XML for a get-patient-details-by-NHS-number request, with the message ID taken from
 * the upper-cased log context ID. Fields are nested: the birth date is sent only with an NHS
 * number, and a name only when both are present.
 */
package com.lanbelor.uk.pds.messages;

import com.lanbelor.translog.log.msg.STL;

import uk.nhs.interoperability.payloads.DateValue;
import uk.nhs.interoperability.payloads.HL7Date;
import uk.nhs.interoperability.payloads.commontypes.SMSPPersonName;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetPatientDetailsByNHSNumberRequest;

public class GetPatientDetailsByNhsNumberRequest {
	public String createMessage(String nhs, String givenName, String familyName, String gender, String birthdate, String postcode, STL stl) {
		GetPatientDetailsByNHSNumberRequest getPatientDetailsByNHSNumberRequest = new GetPatientDetailsByNHSNumberRequest();
		
		// setting the message ID
		getPatientDetailsByNHSNumberRequest.setMessageID(stl.contextID().toUpperCase());
		
		// is NHS there?
		if (nhs != null) {
			getPatientDetailsByNHSNumberRequest.setNHSNumber(nhs);
			
			// is dob there?
			if (birthdate != null) {
				HL7Date dob = new DateValue(birthdate);
				getPatientDetailsByNHSNumberRequest.setDateOfBirth(dob);
	
				// is name there?
				if (givenName != null || familyName != null) {
					SMSPPersonName name = new SMSPPersonName();
					name.setFamilyName(familyName);
					name.setGivenName(givenName);
					getPatientDetailsByNHSNumberRequest.setName(name);
				}
			}
		}
		
		return getPatientDetailsByNHSNumberRequest.serialise();
	}
}
