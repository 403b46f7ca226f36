/*
 * Turns a PDS SOAP response into HAPI FHIR resources. readResponse converts the SOAP message to a
 * DOM Document and, when no subject element exists, throws not-found with the PDS error code.
 * Otherwise it finds the payload element and scans its children for the first one named as one of
 * three response kinds. That child is reparsed as its own Document, unmarshalled by the matching
 * private JAXB helper, and mapped to a Patient, plus an Organization for patient details. The STL
 * part started at the top is stopped in the finally block on every path, including thrown
 * exceptions.
 */
package com.lanbelor.uk.pds.factory;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.uk.pds.constants.Constants;
import com.lanbelor.uk.pds.constants.PdsErrorEnum;
import com.lanbelor.uk.pds.fhir.r4.resources.FhirOrganisationResource;
import com.lanbelor.uk.pds.fhir.r4.resources.FhirPatientResource;
import com.lanbelor.uk.pds.utilities.DocumentUtilities;
import com.lanbelor.uk.pds.utilities.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pds.interactions.getNHSNumberResponse.COMTMT000014GB01GetNHSNumberResponseV10;
import pds.interactions.getPatientDetailsResponse.COMTMT000016GB01GetPatientDetailsResponseV10;
import pds.interactions.verifyNhsNumberRespose.COMTMT000013GB01VerifyNHSNumberResponseV10;

/**
 *  Parse PDS Response Message to FHIR resources
 *
 */
public class ResponseFactory {

	/**
	 * Using a JAXB binding of PDS Response Message and HL7v3 CDA Model, parse to HAPI FHIR resource(s)
	 * 
	 *			
	 * @param version
	 * @return List<IBaseResource> - { Patient, Organisation }
	 * @throws JAXBException 
	 * @throws SOAPException 
	 * @throws SAXException 
	 * @throws TransformerException 
	 * @throws ParserConfigurationException 
	 * @throws IOException 
	 */
	public List<IBaseResource> readResponse(SOAPMessage rsp, STL stl, FhirVersionEnum version)
			throws JAXBException, SOAPException, SAXException, IOException, ParserConfigurationException, TransformerException  {
		
		// The try has no catch, so every exception reaches the caller after the finally block has
		// stopped the STL part.
		try {
			stl.startPart(getClass(), "ProcessResponse");

			JAXBElement<COMTMT000016GB01GetPatientDetailsResponseV10> getPatientDetailsResponse;
			JAXBElement<COMTMT000014GB01GetNHSNumberResponseV10> getNhsResponse;
			JAXBElement<COMTMT000013GB01VerifyNHSNumberResponseV10> verifyNhsResponse;

			FhirPatientResource fhirPatientResource = null;
			FhirOrganisationResource fhirOrganisationResource;
			
			List<IBaseResource> resources = new ArrayList<IBaseResource>();
			// Transform SOAPMessage to Document
			Document doc = DocumentUtilities.soapMessage2Document(rsp);

			// a <subject> element is returned containing the PDS patient record
			NodeList subjectNodeList = doc.getElementsByTagName("subject");
			// A response with no subject element carries no patient, so this branch always ends in
			// ResourceNotFoundException.
			if(subjectNodeList.getLength() < 1){
				stl.debug("No subject element found - no patient returned from PDS");

				// Extract the PDS error message if there is one
				String errorCode = null;
				// Each value element's attributes are searched for a code attribute; elements
				// without one leave the current code unchanged.
				NodeList valueList = doc.getElementsByTagName("value");
				// Only the code of the last <value> element that has one is kept; with no such
				// element the code stays null.
				for(int i=0; i< valueList.getLength(); i++){
					Node codeNode = valueList.item(i).getAttributes().getNamedItem("code");
					if(codeNode != null)
						errorCode = codeNode.getNodeValue();
				}
				
				// The message joins the raw code with the text that PdsErrorEnum gives for it, so
				// a code C becomes "C - " followed by that text.
				throw new ResourceNotFoundException(errorCode + " - " + PdsErrorEnum.PdsErrorCode.fromCode(errorCode).toString()); 
			}

			// the <subject> is contained within the payload or itk, depending on the message type
			NodeList payloadNodeList = doc.getElementsByTagName("itk:payload").getLength() > 0 ? doc.getElementsByTagName("itk:payload") : doc.getElementsByTagName("payload"); 
			// The prefixed itk:payload is used when present, and the unprefixed payload only when
			// it is absent; if neither exists the request fails as not found.
			if(payloadNodeList.getLength() < 1){
				stl.error("Payload could not be found in PDS response Message");
				throw new ResourceNotFoundException("Payload could not be found in PDS response Message"); 
			}
			
			// Only the first payload element's children are examined; any later payload elements
			// are ignored.
			NodeList payloadCn = payloadNodeList.item(0).getChildNodes();
			if(payloadCn.getLength() < 1){
				stl.error("No payload child nodes element returned");
				throw new ResourceNotFoundException("No payload child elements returned in PDS response Message"); 
			}
			stl.info("Patient found in response - now mapping to " + version + " FHIR resource");
			
			// Child nodes can include text or whitespace nodes whose names match no response kind,
			// so they fall through; the first matching child decides the result because each
			// branch returns.
			for( int i  = 0; i<payloadCn.getLength(); i++ ){
				
				if(payloadCn.item(i).getNodeName().equals(Constants.PDS_RESPONSES.GETPATIENTRSP.getValue())){
					
					// The matched node is serialised and reparsed so that JAXB unmarshals a
					// standalone document whose root is the response element itself.
					Document msg = DocumentUtilities.string2Document(StringUtilities.nodeToString(payloadCn.item(i)));

					getPatientDetailsResponse = document2JAXBElementPatientDetails(msg);

					// Build Base resources - Patient and Organisation
					fhirPatientResource = new FhirPatientResource();
					fhirOrganisationResource = new FhirOrganisationResource();

					// Stays null when the patient has no GP practice, and is passed as null to the
					// Patient builder in that case.
					Organization organisationResource = null;

					// initially build an optional resource - Organisation
					if((getPatientDetailsResponse.getValue().getSubject().getValue().getPatient() != null) &&
					   !(getPatientDetailsResponse.getValue().getSubject().getValue().getPatient().getPatientPerson().isNil())){
						
						// The Organization is built only after the patient and a non-nil
						// patientPerson are confirmed and a GP practice is present.
						if((getPatientDetailsResponse.getValue().getSubject().getValue().getPatient().getPatientPerson().getValue().getGPPractice() != null)){
							stl.info("Building Organisation resource");
							organisationResource = fhirOrganisationResource.createOrganisationResourceFromGetPatientDetails(
								(getPatientDetailsResponse.getValue().getSubject().getValue().getPatient().getPatientPerson()),
								stl);
						}

						// build default mandatory resource - Patient;
						stl.info("Building Patient resource");
						// The Patient is built only inside the patient/patientPerson guard, so a
						// nil patientPerson yields an empty list rather than an error.
						Patient patientResource = fhirPatientResource.createPatientResourceFromGetPatientDetails(getPatientDetailsResponse,  organisationResource, stl);

						resources.add(patientResource);
						// An empty Organization is dropped, so the list holds either the Patient
						// alone or the Patient followed by the Organization.
						if(organisationResource != null && !organisationResource.isEmpty()){
							resources.add(organisationResource);
						}

					}
					
					
					
					// Returning here means later payload children are never read.
					return resources;
					
				} else if(payloadCn.item(i).getNodeName().equals(Constants.PDS_RESPONSES.GETNHSRSP.getValue())){
					
					Document msg = DocumentUtilities.string2Document(StringUtilities.nodeToString(payloadCn.item(i)));

					getNhsResponse = document2JAXBElementGetNhs(msg);

					// Build Base resource - Patient
					fhirPatientResource = new FhirPatientResource();
					// build default mandatory resource - Patient;
					Patient patientResource = fhirPatientResource.createPatientResourceFromGetNhsNumber(getNhsResponse, stl);

					// Get NHS number responses produce only a Patient; no Organization is built
					// for them.
					resources.add(patientResource);

					return resources;
				} else if(payloadCn.item(i).getNodeName().equals(Constants.PDS_RESPONSES.VERIFYRSP.getValue())){
					
					Document msg = DocumentUtilities.string2Document(StringUtilities.nodeToString(payloadCn.item(i)));
					
					verifyNhsResponse = document2JAXBElementVerifyNhs(msg);

					// Build Base resource - Patient
					fhirPatientResource = new FhirPatientResource();
					// build default mandatory resource - Patient;
					Patient patientResource = fhirPatientResource.createPatientResourceFromVerifyNhs(verifyNhsResponse, stl);

					// Verify responses likewise yield a single Patient in the list.
					resources.add(patientResource);
					return resources;
				}
				
			}
			// No recognised child is logged as an error, yet an empty list is returned instead of
			// an exception.
			stl.error("Could not find [verifyNHSNumberResponse-v1-0] or [getNHSNumberResponse-v1-0] or [getPatientDetailsResponse-v1-0] elements in PDS response message");
			return resources;			

		} finally {
			// Pairs with startPart above and runs whether the method returns or throws.
			stl.stopActPart();
		}
		
	}
	

	/**
	 * unmarshal returns Object, so the cast assumes the document's root binds to a JAXBElement of
	 * this response type; any other root fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	// Convert an XML Document instance to a JAXB object instance
	private JAXBElement<COMTMT000016GB01GetPatientDetailsResponseV10> document2JAXBElementPatientDetails(Document doc) throws JAXBException{
		
		// Contexts come from JAXBContextFactory, and a fresh Unmarshaller is created for each call
		// because JAXB unmarshallers are not thread-safe.
		JAXBContextFactory factory = JAXBContextFactory.getInstance();
		JAXBContext jaxbContext = factory.getJaxBContext(COMTMT000016GB01GetPatientDetailsResponseV10.class);
	    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		return (JAXBElement<COMTMT000016GB01GetPatientDetailsResponseV10>) unmarshaller.unmarshal(doc);
	
	}
	

	@SuppressWarnings("unchecked")
	// Convert an XML Document instance to a JAXB object instance
	private JAXBElement<COMTMT000014GB01GetNHSNumberResponseV10> document2JAXBElementGetNhs(Document doc) throws JAXBException{
		// Same steps as the patient-details helper, bound to the get NHS number response type.
		JAXBContextFactory factory = JAXBContextFactory.getInstance();
		JAXBContext jaxbContext = factory.getJaxBContext(COMTMT000014GB01GetNHSNumberResponseV10.class);
	    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		return (JAXBElement<COMTMT000014GB01GetNHSNumberResponseV10>) unmarshaller.unmarshal(doc);
	
	}
		
	@SuppressWarnings("unchecked")
	// Convert an XML Document instance to a JAXB object instance
	private JAXBElement<COMTMT000013GB01VerifyNHSNumberResponseV10> document2JAXBElementVerifyNhs(Document doc) throws JAXBException{
		// Same steps again, bound to the verify NHS number response type; a mismatched root fails
		// the same way.
		JAXBContextFactory factory = JAXBContextFactory.getInstance();
		JAXBContext jaxbContext = factory.getJaxBContext(COMTMT000013GB01VerifyNHSNumberResponseV10.class);
	    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		return (JAXBElement<COMTMT000013GB01VerifyNHSNumberResponseV10>) unmarshaller.unmarshal(doc);
	
	}
		
}
