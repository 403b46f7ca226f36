/** eCH-0214 v1 (UPI SPID query): the request and response elements the UPI mappers use. */
@XmlSchema(namespace = "http://www.ech.ch/xmlns/eCH-0214/1", elementFormDefault = XmlNsForm.QUALIFIED)
package ch.ech.xmlns.ech_0214._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
