/*
 * Root content of the verify response; its component is an element reference resolved through
 * ObjectFactory's scoped declaration, so callers check the JAXBElement for null and then unwrap it
 * with getValue.
 */
package pds.interactions.verifyNhsNumberRespose;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COMT_MT000013GB01.VerifyNHSNumberResponse-v1-0")
public class COMTMT000013GB01VerifyNHSNumberResponseV10 {

	@XmlElementRef(name = "component", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
	protected JAXBElement<COMTMT000013GB01Component> component;

	public JAXBElement<COMTMT000013GB01Component> getComponent() {
		return component;
	}
}
