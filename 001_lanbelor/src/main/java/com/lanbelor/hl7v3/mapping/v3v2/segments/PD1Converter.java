/*
 * Fills PD1-3, the patient primary facility, from the provider organization of an HL7v3 patient,
 * picking the accessor by the concrete patient type.
 */
package com.lanbelor.hl7v3.mapping.v3v2.segments;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.NameSetter;
import com.lanbelor.hl7v3.ws.common.COCTMT150003UV03Organization;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201303UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import javax.xml.bind.JAXBElement;

/**
 * Fills the PD1 segment (additional demographics) from an HL7v3 patient.
 */
public class PD1Converter {

	/**
	 * PD1-3 (patient primary facility) from the provider organization: XON-1 its first name, XON-6 the
	 * authority and XON-10 the extension of its first id.
	 */
	public static void convertPD1(Segment pd1, Patient patient) throws HL7Exception {
		// The PRPAMT201301UV02 patient returns the organization directly, while the other three
		// wrap it in a JAXBElement. Any other Patient implementation leaves organization null, and
		// the method returns without writing.
		COCTMT150003UV03Organization organization = null;
		if(patient instanceof PRPAMT201301UV02Patient)
			organization = ((PRPAMT201301UV02Patient) patient).getProviderOrganization();
		else if(patient instanceof PRPAMT201302UV02Patient)
			organization = getValue(((PRPAMT201302UV02Patient) patient).getProviderOrganization());
		else if(patient instanceof PRPAMT201303UV02Patient)
			organization = getValue(((PRPAMT201303UV02Patient) patient).getProviderOrganization());
		else if(patient instanceof PRPAMT201310UV02Patient)
			organization = getValue(((PRPAMT201310UV02Patient) patient).getProviderOrganization());
		if(organization == null)
			return;
		// Only the first name is used, and a null first entry skips XON-1 even when later names
		// exist.
		if(!organization.getName().isEmpty() && organization.getName().get(0) != null)
			Terser.set(pd1, 3, 0, 1, 1, NameSetter.getText(organization.getName().get(0)));
		// The first id fills both the assigning authority in XON-6 and the identifier in XON-10;
		// later ids are ignored.
		if(!organization.getId().isEmpty()) {
			II id = organization.getId().get(0);
			IdentifierSetter.setAuthority(pd1, 3, 0, 6, id);
			Terser.set(pd1, 3, 0, 10, 1, id.getExtension());
		}
	}

	/**
	 * Unwraps an optional JAXB element, treating an absent wrapper as an absent organization.
	 */
	private static COCTMT150003UV03Organization getValue(JAXBElement<COCTMT150003UV03Organization> element) {
		return element == null ? null : element.getValue();
	}
}
