/**
 * JAXB binding of the PDS Mini Services getNHSNumberResponse-v1-0 (COMT_MT000014GB01), with only the parts
 * the PDS client reads.
 */
@XmlSchema(namespace = "urn:hl7-org:v3", elementFormDefault = XmlNsForm.QUALIFIED)
package pds.interactions.getNHSNumberResponse;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
