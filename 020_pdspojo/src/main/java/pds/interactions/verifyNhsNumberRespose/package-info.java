/**
 * JAXB binding of the PDS Mini Services verifyNHSNumberResponse-v1-0 (COMT_MT000013GB01), with only the
 * parts the PDS client reads.
 */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
