/*
 * Builds the XML for a verify-NHS-number request, using the upper-cased log context ID as the
 * message ID. Unlike the details request, the birth date, NHS number and name are each added
 * independently whenever present.
 */
package com.lanbelor.uk.pds.messages;

import com.lanbelor.translog.log.msg.STL;

import uk.nhs.interoperability.payloads.DateValue;
import uk.nhs.interoperability.payloads.HL7Date;
import uk.nhs.interoperability.payloads.commontypes.SMSPPersonName;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.VerifyNHSNumberRequest;

public class VerifyNhsNumberRequest {
	public String createMessage(String nhs, String givenName, String familyName, String gender, String birthdate, String postcode, STL stl) {
		VerifyNHSNumberRequest verifyNhsNumberRequest = new VerifyNHSNumberRequest();		
		
		// setting the message ID
		verifyNhsNumberRequest.setMessageID(stl.contextID().toUpperCase());
		
		// setting the date of birth
		if (birthdate != null) {
			HL7Date dob = new DateValue(birthdate);
			verifyNhsNumberRequest.setDateOfBirth(dob);
		}
		
		// setting NHS
		if (nhs != null) {
			verifyNhsNumberRequest.setNHSNumber(nhs);
		}

		// setting the name
		if (givenName != null || familyName != null) {
			// Either name part alone is enough; the missing one is passed to the name object as
			// null.
			SMSPPersonName name = new SMSPPersonName();
			name.setFamilyName(familyName);
			name.setGivenName(givenName);
			verifyNhsNumberRequest.setName(name);
		}
		
		return verifyNhsNumberRequest.serialise();
	}
}
