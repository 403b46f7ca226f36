/** eCH-0215 v1 (UPI broadcast): the broadcast element the broadcast handler reads. */
@XmlSchema(namespace = "http://www.ech.ch/xmlns/eCH-0215/1", elementFormDefault = XmlNsForm.QUALIFIED)
package ch.ech.xmlns.ech_0215._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
