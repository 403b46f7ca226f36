/**
 * JAXB binding of the PDS Mini Services getPatientDetailsResponse-v1-0 (COMT_MT000016GB01), with only the
 * parts the PDS client reads.
 */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package pds.interactions.getPatientDetailsResponse;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
