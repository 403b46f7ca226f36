/*
 * Builds the XML for a get-NHS-number request from loose patient fields and returns it as a
 * string. The library request object is filled first, leaving out any field passed as null, and
 * then serialised. If a postcode was given, the XML is parsed back into a DOM, each postcode value
 * element is rewritten to hold a postalCode child, and the DOM is serialised again. The message ID
 * comes from the log context ID, upper-cased.
 */
package com.lanbelor.uk.pds.messages;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.nhs.interoperability.payloads.DateValue;
import uk.nhs.interoperability.payloads.HL7Date;
import uk.nhs.interoperability.payloads.commontypes.SMSPPersonName;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetNHSNumberRequest;
import uk.nhs.interoperability.payloads.vocabularies.VocabularyEntry;
import uk.nhs.interoperability.payloads.vocabularies.generated.Sex;

public class GetNhsNumberRequest {
	public String createMessage(String givenName, String familyName, String gender, String birthdate, String postcode, STL stl) {
		GetNHSNumberRequest getNHSNumberRequest = new GetNHSNumberRequest();
		
		// setting the message ID from the context ID
		getNHSNumberRequest.setMessageID(stl.contextID().toUpperCase());
		
		// setting the patient gender (male/female/other/unknown); anything else is not specified
		if (gender != null) {
			VocabularyEntry sexVocabularyEntry;
			// Matching is case-insensitive, so "M" and "Male" both give _Male and "x" gives
			// _Notspecified, while a null gender leaves the gender out entirely.
			switch(gender.toLowerCase()) {
			case "m":
			case "male":
				sexVocabularyEntry = Sex._Male;
				break;
			case "f":
			case "female":
				sexVocabularyEntry = Sex._Female;
				break;
			case "u":
			case "unknown":
			case "o":
			case "other":
				sexVocabularyEntry = Sex._Notknown;
				break;
			default:
				sexVocabularyEntry = Sex._Notspecified;
				break;
			}
			
			getNHSNumberRequest.setGender(sexVocabularyEntry);
		}
		
		// are we setting a name?
		if (familyName != null || givenName != null) {
			SMSPPersonName smspPersonName = new SMSPPersonName();
			smspPersonName.setFamilyName(familyName);
			smspPersonName.setGivenName(givenName);
			getNHSNumberRequest.setName(smspPersonName);
		}
		
		// setting date of birth
		if (birthdate != null) {
			HL7Date dob = new DateValue(birthdate);
			getNHSNumberRequest.setDateOfBirth(dob);
		}
		
		// setting post code
		if (postcode != null){
			getNHSNumberRequest.setPostcode(postcode);
		}

		String msg = getNHSNumberRequest.serialise();
		
		// wrap the postcode value in a postalCode element
		if (postcode != null) {
			XmlReader xmlReader = new XmlReader();
			Document doc = null;
			// If parsing fails the trace is printed, doc stays null, and the unmodified library
			// output is returned.
			try {
				doc = xmlReader.read(msg);
			} catch (ParserConfigurationException | SAXException | IOException e) {
				e.printStackTrace();
			}
			
			if (doc != null) {
				// Lookup is by the exact prefixed tag name, so if the serialiser writes another
				// prefix nothing is found and the message is left as it was.
				NodeList nodeList = doc.getElementsByTagName("x:Person.Postcode");
				
				if (nodeList.getLength() > 0) {
					Node currentNode;
					NodeList currentNodeChildren;
					Node currentChild;
					Element element;
					
					for (int i = 0; i < nodeList.getLength(); i++) {
						currentNode = nodeList.item(i);
						currentNodeChildren = currentNode.getChildNodes();
						for (int j = 0; j < currentNodeChildren.getLength(); j++) {
							currentChild = currentNodeChildren.item(j);
							if (currentChild.getNodeName().equals("x:value")) {
								// Clearing the text first drops the existing content, so the
								// element ends up holding only the new postalCode child.
								currentChild.setTextContent("");
								
								element = doc.createElement("postalCode");
								element.setTextContent(postcode);
								currentChild.appendChild(element);
							}
						}
					}
					
					try {
						// Reached only when a postcode node was found; if this fails, msg keeps
						// the first serialisation.
						msg = new XmlSerializer().serialize(doc);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return msg;
	}
}
