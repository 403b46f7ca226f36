/*
 * Turns an IHE PMIR patient-feed message Bundle (FHIR R4) into HL7 v3 patient feed messages. The
 * constructor checks the Bundle's shape and keeps its MessageHeader and the Patient entries of the
 * nested history Bundle as state. createFeedMessage is then called once per patient entry. It
 * picks a v3 creator from the entry's HTTP verb, copies sender and receivers from the stored
 * header via setMessageHeaderAttributes, fills in the patient through FhirPatientMapper and
 * appends control act reason codes. A null Bundle skips every check and leaves the header and
 * patient list null; a null header only means no sender or receivers are set.
 */
package com.lanbelor.fhir.mapping.r4;

import ca.uhn.fhir.context.FhirContext;

import com.lanbelor.fhir.mapping.DataTypeConverter;
import com.lanbelor.fhir.mapping.FhirUtils;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.interfaces.configuration.IdentityDomain;
import com.lanbelor.hl7v3.interfaces.configuration.UpdateMode;
import com.lanbelor.hl7v3.interfaces.configuration.holder.IdentityDomainHolder;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7FhirMapperConfiguration;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.messages.creators.PatientFeedMessageCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.MessageCreator;
import com.lanbelor.hl7v3.messages.patient.creators.DuplicatesResolvedPatientCreator;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02PatientStatusCode;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;

public class FhirMessageMapper {

	/**
	 * Source of the sender and receivers for every message built by createFeedMessage.
	 */
	private MessageHeader header = null;

	/**
	 * The nested Bundle whose entries hold the patients.
	 */
	private Bundle historyBundle = null;
	
	/**
	 * Only the Patient entries of the history Bundle, in their original order; entries of other
	 * types are dropped.
	 */
	private List<Bundle.BundleEntryComponent> patientResources = null;
	
	private Bundle bundle = null;
	
	/**
	 * Chooses between the v3 merge and the revise-based merge, and is passed on to
	 * FhirPatientMapper.
	 */
	private HL7FhirMapperConfiguration configuration = null;
	
	/**
	 * Checks, in this order, that there are entries, that there are exactly two, that one is a
	 * MessageHeader with the PMIR patient-feed event, that one is a Bundle and that this Bundle
	 * holds at least one Patient; each failure throws IllegalArgumentException. With two entries
	 * and two headers, the history Bundle check fails.
	 */
	public FhirMessageMapper(Bundle bundle, HL7FhirMapperConfiguration configuration) {
		this.bundle = bundle;
		this.configuration = configuration;
		
		if (bundle != null) {
			if (bundle.getEntry() == null || bundle.getEntry().size() == 0) {
				throw new IllegalArgumentException("Bundle contains no Entry!");
			}
			if (bundle.getEntry().size() != 2) {
				throw new IllegalArgumentException("Only Two Entries are allowed in the Bundle, Found " + bundle.getEntry().size());
			}
			Optional<Bundle.BundleEntryComponent> headerResource = bundle.getEntry().stream().filter(x -> x.getResource() instanceof MessageHeader).findFirst();			
			if (!headerResource.isPresent()) {
				throw new IllegalArgumentException("A MessageHeader Entry is Required!");
			}
			header = (MessageHeader) headerResource.get().getResource();
			if (header.getEvent() == null) {
				throw new IllegalArgumentException("A MessageHeader Event is Required!");
			}
			// Calling equals on the constant means a null event value is reported as a mismatch
			// rather than raising a NullPointerException.
			if (!"urn:ihe:iti:pmir:2019:patient-feed".equals(header.getEventUriType().getValue())) {
				throw new IllegalArgumentException("MessageHeader Event should have as value urn:ihe:iti:pmir:2019:patient-feed !");
			}
			Optional<Bundle.BundleEntryComponent> historyResource = bundle.getEntry().stream().filter(x -> x.getResource() instanceof Bundle).findFirst();			
			if (!historyResource.isPresent()) {
				throw new IllegalArgumentException("A History Bundle is Required!");
			}
			this.historyBundle = (Bundle) historyResource.get().getResource();			
			if (this.historyBundle == null) {
				throw new IllegalArgumentException("A History Bundle is Required!");
			}
			this.patientResources = this.historyBundle.getEntry().stream().filter(x -> x.getResource() instanceof Patient).collect(Collectors.toList());
			if (this.patientResources == null || this.patientResources.size() == 0) {
				throw new IllegalArgumentException("A Patient Entry is Required!");
			}
		}
	}


	/**
	 * @return the header
	 */
	public MessageHeader getHeader() {
		return header;
	}


	/**
	 * @param header the header to set
	 */
	public void setHeader(MessageHeader header) {
		// Replacing the header changes the sender and receivers of messages created afterwards.
		this.header = header;
	}


	/**
	 * @return the patientResources
	 */
	public List<Bundle.BundleEntryComponent> getPatientResources() {
		return patientResources;
	}


	/**
	 * @param patientResources the patientResources to set
	 */
	public void setPatientResources(List<Bundle.BundleEntryComponent> patientResources) {
		this.patientResources = patientResources;
	}


	/**
	 * The HTTP verb of the entry picks the v3 creator. POST adds a record. PUT revises it, or
	 * merges when the patient is inactive and linked. DELETE revises it with status terminated. Any
	 * other verb throws IllegalArgumentException. A null entry returns null.
	 */
	public Message createFeedMessage(Bundle.BundleEntryComponent patientEntry, UpdateMode updateMode) throws Exception {
		Message ret = null;
		if (patientEntry != null) {			
			// Entries from the history Bundle must carry a request with its method, since the verb
			// alone decides the message type.
			if (patientEntry.getRequest() == null || patientEntry.getRequest().getMethod() == null) {
				throw new IllegalArgumentException("A Request Method is Required for the Patent Entry!");
			}
			Bundle.HTTPVerb verb = patientEntry.getRequest().getMethod();
			// The cast assumes a Patient resource, which holds for entries taken from
			// getPatientResources.
			Patient patient = (Patient) patientEntry.getResource();
			PatientFeedMessageCreator<?, ?> creator = null;
			II survivorId = null;
			if (verb == Bundle.HTTPVerb.POST) {
				creator = new RecordAddedCreator();
			} else  if (verb == Bundle.HTTPVerb.PUT) {
				// an inactive patient linked to another one is a merge into the survivor
				if (patient.getActive() != true && patient.getLink() != null && patient.getLink().size() > 0) {
					// Only the first link is used; its identifier is preferred and its reference
					// string is parsed only as a fallback.
					Reference ref = patient.getLink().get(0).getOther();
					if (ref.getIdentifier() != null) {
						survivorId = DataTypeConverter.convertIdentifier(ref.getIdentifier());
					}	
					if (survivorId == null && ref.getReference() != null) {
						survivorId = FhirUtils.parseResourceId(ref.getReference());
					}
					if (survivorId == null) {
						throw new IllegalArgumentException("A Merge Message requires a suvivor identifier!");
					}
					// The v3 merge puts the survivor as patient id and the merged patient's ids as
					// merge ids. Otherwise a revise message carries OVERLAY, status terminated and
					// an RPLC relationship to the survivor.
					if (this.configuration.useV3Merge()) {
						creator = new DuplicatesResolvedCreator();
						creator.addPatientId(survivorId);
						// The patient is converted into a separate creator only to collect its
						// ids; a patient with two ids yields two merge ids.
						DuplicatesResolvedPatientCreator patientCreator = new DuplicatesResolvedPatientCreator();
						FhirPatientMapper.convertFhirPatient(patient, patientCreator, this.configuration);
						patientCreator.getPatient().getId().forEach(((DuplicatesResolvedCreator) creator)::addMergeId);
					} else {
						creator = new RecordRevisedCreator();
						creator.addControlActProcessReasonCode(CodeCreator.createCode("OVERLAY", CE.class));
						// The two-argument form is used here, without the configuration.
						FhirPatientMapper.convertFhirPatient(patient, creator);
						((RecordRevisedCreator) creator).setPatientStatusCode(CodeCreator.createCode("terminated", PRPAMT201302UV02PatientStatusCode.class));
						((RecordRevisedCreator) creator).addPersonPersonalRelationshipId(survivorId, "RPLC");						
					}					
				} else {
					// A PUT without a merge link is a plain revise.
					creator = new RecordRevisedCreator();
				}
			} else  if (verb == Bundle.HTTPVerb.DELETE) {
				creator = new RecordRevisedCreator();
				creator.addControlActProcessReasonCode(CodeCreator.createCode("OVERLAY", CE.class));
				((RecordRevisedCreator) creator).setPatientStatusCode(CodeCreator.createCode("terminated", PRPAMT201302UV02PatientStatusCode.class));				
			} else {
				// For example PATCH or GET ends here.
				throw new IllegalArgumentException("Request Method " + verb.toCode() + " is not supported for the Patient Entry!");
			}
			setMessageHeaderAttributes(this.header, creator);
			// Merge paths already converted the patient above, so converting again is skipped.
			if (survivorId == null) {
				FhirPatientMapper.convertFhirPatient(patient, creator, this.configuration);
			}			
			// Every message gets REQUERY; e.g. a POST with an update mode gives REQUERY followed
			// by that mode's enum name as a second code.
			creator.addControlActProcessReasonCode(CodeCreator.createCode("REQUERY", CE.class));
			if (updateMode != null) {
				creator.addControlActProcessReasonCode(CodeCreator.createCode(updateMode.name(), CE.class));
			}
			
			ret = creator.getMessage();
		}		
		return ret;
	}
	
	
	/**
	 * Does nothing if either the header or the creator is null.
	 */
	public static void setMessageHeaderAttributes(MessageHeader header, MessageCreator<?> creator) {
		if (header != null && creator != null) {
			MessageHeader.MessageSourceComponent source = header.getSource();
			Reference sender = header.getSender();
			II senderDevice = null;
			if (source != null) {				
				String deviceId = null; 
				// Only urn:oid: endpoints give a device id, e.g. "urn:oid:1.2.3" becomes "1.2.3".
				// Otherwise deviceId stays null and createIdentifier is still called with the
				// source name.
				if (source.getEndpoint() != null && source.getEndpoint().startsWith("urn:oid:")) {
					deviceId = source.getEndpoint().replace("urn:oid:", "");
				}
				senderDevice = IdentifierCreator.createIdentifier(deviceId, null, source.getName());				
			}
			II senderOrganization = null;
			// The organization is taken only when the sender identifier's system is
			// urn:ietf:rfc:3986.
			if (sender != null && sender.getIdentifier() != null && "urn:ietf:rfc:3986".equals(sender.getIdentifier().getSystem())) {
				senderOrganization = IdentifierCreator.createIdentifier(sender.getIdentifier().getValue(), null);				
			}
			// setSender is called only when at least one of device or organization was found.
			if (senderDevice != null || senderOrganization != null) {
				creator.setSender(senderDevice, senderOrganization);
			}
			if (header.getDestination() != null) {
				for (MessageHeader.MessageDestinationComponent destination: header.getDestination()) {
					II receiverOrganization = null;
					// The destination endpoint's OID is preferred; the receiver identifier is used
					// only when the endpoint yields nothing.
					if (destination.getEndpoint() != null && destination.getEndpoint().startsWith("urn:oid:")) {
						receiverOrganization = IdentifierCreator.createIdentifier(destination.getEndpoint().replace("urn:oid:", ""), null);
					}
					if (receiverOrganization == null) {
						if (destination.getReceiver() != null && destination.getReceiver().getIdentifier() != null && "urn:oid:".equals(destination.getReceiver().getIdentifier().getSystem())) {
							receiverOrganization = IdentifierCreator.createIdentifier(destination.getReceiver().getIdentifier().getValue().replace("urn:oid:", ""), null);
						}
					}
					II receiverDevice = null;			
					if (destination.getTarget() != null && destination.getTarget().getIdentifier() != null && "urn:ietf:rfc:3986".equals(destination.getTarget().getIdentifier().getSystem()))  {
						receiverDevice = IdentifierCreator.createIdentifier(destination.getTarget().getIdentifier().getValue().replace("urn:oid:", ""), null, destination.getName());
					}
					// Each destination adds its own receiver, and destinations yielding no ids are
					// skipped.
					if (receiverDevice != null || receiverOrganization != null) {
						creator.addReceiver(receiverDevice, receiverOrganization);
					}
				}
			}						
		}
		
	}
	
	
	/**
	 * Parses an R4 XML Bundle from a fixed local file with the HAPI FHIR XML parser.
	 */
	public static void main(String[] args) {
		
		try {
			Bundle bundle = (Bundle) FhirContext.forR4().newXmlParser().parseResource(new String(Files.readAllBytes(Paths.get("/Users/jdoe/Documents/SVN-TRUNCK/SpiritHL7Test/messages/ihe/fhir/pmir/trigger/999_PMIR-Bundle-POST-all-GOLD.xml"))));
			new HL7FhirMapperConfiguration() {
				
				@Override
				public List<IdentityDomain> getSourceDomains() {
					// The configuration lists a single source identity domain.
					return Arrays.asList(new IdentityDomain[] { new IdentityDomainHolder("1.3.6.1.4.1.21367.13.20.300", "1.3.6.1.4.1.21367.13.20.300") });
				}
			};
		} catch (Exception e) {
			// Any read or parse failure is printed rather than rethrown.
			e.printStackTrace();
		}
	}

}
