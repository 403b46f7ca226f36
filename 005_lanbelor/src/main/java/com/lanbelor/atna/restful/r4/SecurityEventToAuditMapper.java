/*
 * Converts a FHIR R4 AuditEvent into the audit message type built by the inherited Audit factory
 * methods. map fills the message in a fixed order: first the event identification from type,
 * action, outcome, subtype, recorded time and purpose of event, then one active participant per
 * agent, then the audit source from the source observer, and last one participant object per
 * entity. Each coded value's system goes through getSystemMappedValue, so known code system URIs
 * become short names. A missing type, recorded time, agent list, source or observer aborts the
 * mapping with a plain Exception, so no partial message is returned.
 */
package com.lanbelor.atna.restful.r4;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityDetailComponent;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.codesystems.AuditEventAction;
import org.hl7.fhir.r4.model.codesystems.AuditEventOutcome;
import org.joda.time.DateTime;

public class SecurityEventToAuditMapper extends Audit
{
   
    /**
     * Starts from a message created by createAudit and returns it only at the end. The type check
     * runs first, so an event missing both type and agents reports the missing type.
     */
    public AuditMessageType map(AuditEvent auditEvent) throws Exception{
        // --init----------------------------------------------------------------------------
        AuditMessageType auditMessage = createAudit();
        //---------------------------------------------------------------------
        // -- Vorbereitung (EIH prepare)-----------------------------------------
        // EventOutcomeString
        // -- Event Identification (EIH)
        String outcome = auditEvent.hasOutcome() ? auditEvent.getOutcome().getDefinition() : "";
        // Outcomes are matched by their definition text, not by code; a missing outcome or one
        // matching none of the four falls through to the else branch.
        int myOutcome = 0;
        // Example: an outcome whose definition equals that of code 8 becomes SERIOUS_FAILURE, and
        // one matching code 12 becomes MAJOR_FAILURE.
        if(outcome.equals(AuditEventOutcome._0.getDefinition())) {
        	myOutcome = EventOutcomeIndicatorCodes.NOMINAL_SUCCESS;
        }
        else if(outcome.equals(AuditEventOutcome._4.getDefinition())) {
        	myOutcome = EventOutcomeIndicatorCodes.MINOR_FAILURE;
        }
        else if(outcome.equals(AuditEventOutcome._8.getDefinition())) {
        	myOutcome = EventOutcomeIndicatorCodes.SERIOUS_FAILURE;
        }
        else if(outcome.equals(AuditEventOutcome._12.getDefinition())) {
        	myOutcome = EventOutcomeIndicatorCodes.MAJOR_FAILURE;
        }
        else {
        	// Unknown and absent outcomes are reported as nominal success rather than rejected.
        	myOutcome = EventOutcomeIndicatorCodes.NOMINAL_SUCCESS;
        }
        CodedValueType cvt = null;
        EventIdentificationType eit = null;
        if (auditEvent.getType() != null && !auditEvent.getType().isEmpty()) {
        	String csd_code = auditEvent.getType().getCode();
    		// Example: a type system of urn:ietf:rfc:3881 is stored as RFC-3881, while an unlisted
    		// system is kept as given.
    		String codeSystemName = getSystemMappedValue(auditEvent.getType().getSystem());
    		// Actions are matched by definition text too; a missing action or one matching none of
    		// the five leaves myEAC as an empty string.
    		String eventActionCode = auditEvent.hasAction() ? auditEvent.getAction().getDefinition() : "";
    		String myEAC = "";
            if(eventActionCode.equals(AuditEventAction.C.getDefinition())) {
            	myEAC = "C";
            }
        	else if(eventActionCode.equals(AuditEventAction.D.getDefinition())) {
        		myEAC = "D";
        	}
        	else if(eventActionCode.equals(AuditEventAction.E.getDefinition())) {
	        	myEAC = "E";
	        }
	        else if(eventActionCode.equals(AuditEventAction.R.getDefinition())) {
	        	myEAC = "R";
	        }
	        else if(eventActionCode.equals(AuditEventAction.U.getDefinition())) {
	        	myEAC = "U";
	        }
	        // The type's display becomes the original text of the event ID, separate from the
	        // subtype's display below.
	        String event_original_text = auditEvent.getType().getDisplay();
	        
	        // EventTypeCode 
	        // Only the first value will be taken; without subtype no event type code is set.
	        Coding subtype = auditEvent.getSubtype().isEmpty() ? new Coding() : auditEvent.getSubtype().get(0);
	        // With no subtype, all three values come from an empty Coding and reach createEvent as
	        // null.
	        String eventTypeCode_csdCode = subtype.getCode();
			String eventTypeCode_originalText = subtype.getDisplay();
			String eventTypeCode_codeSystemName = getSystemMappedValue(subtype.getSystem());
	
			// EventDateTime
	        if (auditEvent.getRecorded() == null) {
	        	// The recorded instant is mandatory; the Joda DateTime built from it uses the
	        	// JVM's default time zone.
	        	throw new Exception("AuditEvent.recorded is null!");
	        }
		    DateTime eventDateTime = new DateTime(auditEvent.getRecorded());
		    
		    // PurposeOfUse
		    // Only the first value will be taken
		    String PoUCode = null;
		    String PoUCodeSystem = null;
		    String PoUOriginalText = null;
		
		    if (auditEvent.getPurposeOfEvent() != null) {
			    // With no purpose of event, or a first concept without a coding, all three PoU
			    // values stay null.
			    if (auditEvent.getPurposeOfEvent().size() > 0 && auditEvent.getPurposeOfEvent().get(0).hasCoding()) {
					// Only the first coding of the first concept is read; further codings and
					// concepts are ignored.
					PoUCode = auditEvent.getPurposeOfEvent().get(0).getCoding().get(0).getCode();
					PoUCodeSystem = getSystemMappedValue(auditEvent.getPurposeOfEvent().get(0).getCoding().get(0).getSystem());
					PoUOriginalText = auditEvent.getPurposeOfEvent().get(0).getCoding().get(0).getDisplay();
				}
	        }
		    
			// All twelve values go to the inherited createEvent; unmatched actions arrive as an
			// empty string and absent subtype or purpose values as null.
			eit = createEvent(myOutcome, csd_code, codeSystemName,
								myEAC, event_original_text, eventTypeCode_csdCode,
								eventTypeCode_originalText, eventTypeCode_codeSystemName, eventDateTime,
							    PoUCode, PoUCodeSystem, PoUOriginalText);
			auditMessage.setEventIdentification(eit);
        }
        else {
        	throw new Exception("AuditEvent.type is null!");
        }
        
        // -- Active Participant (EIH)----------------------------------------------------
        if (auditEvent.getAgent() != null && !auditEvent.getAgent().isEmpty()) {
        	List<AuditEventAgentComponent> agentList = auditEvent.getAgent();
	        ActiveParticipantList activeParticipantList = new ActiveParticipantList();
	        if (agentList != null) {
		        // Each agent yields exactly one active participant, added in list order.
		        for (AuditEventAgentComponent agent : agentList){
		        	LinkedList<CodedValueType> cvtl = new LinkedList<CodedValueType>();
		        	// Only the first coding of the agent type is used; an agent without a typed
		        	// coding gets an empty role list.
		        	if (agent.getType() != null && agent.getType().hasCoding()) {
		        		cvt = new CodedValueType();
		        		cvt.setCsd_code(agent.getType().getCoding().get(0).getCode());
		        	    cvt.setCodeSystemName(getSystemMappedValue(agent.getType().getCoding().get(0).getSystem()));
		        	    cvt.setOriginalText(agent.getType().getCoding().get(0).getDisplay());
		        	    cvtl.add(cvt);
		        	}
		        	// User ID
		        	String userId = agent.getWho().getIdentifier().getValue();
		        	// Alternative User ID
		        	String alternativeUserId = agent.getAltId();
		        	// UserIsRequestor
		        	Boolean userIsRequestor = agent.getRequestor();
		        	// User Name
		        	String userName = agent.getName();
		        	// The network access point stays null when the agent has no network element.
		        	String networkAccessPointTypeIP = null;
		        	if (agent.getNetwork() != null) {
		        		networkAccessPointTypeIP = agent.getNetwork().getAddress();
		        	}

		        	// The second argument is true for every agent, whatever the input says.
		        	ActiveParticipantType activeParticipant = createActiveParticipant(cvtl, true,
							networkAccessPointTypeIP, alternativeUserId,
							userIsRequestor, userId, userName);
		        	activeParticipantList.add(activeParticipant);
		        }		
	              
				auditMessage.setActiveParticipants(activeParticipantList);
				
				// -- Audit Source Identification  (EIH)-----------------------------------------
				if(auditEvent.getSource() == null || auditEvent.getSource().isEmpty()) {
					// These checks run only after agents were mapped, so a missing source is
					// reported only for events that have agents.
					throw new Exception("AuditEvent.source is null!");
				}
				if(auditEvent.getSource().getObserver() == null || auditEvent.getSource().getObserver().isEmpty()) {
					throw new Exception("AuditEvent.source.observer is null!");
				}
				else {
					// The observer's identifier value becomes the audit source ID, and the site is
					// passed through unchanged.
					String auditSourceId = auditEvent.getSource().getObserver().getIdentifier().getValue();
					
					String code = null;
					if(auditEvent.getSource().getType() != null && !auditEvent.getSource().getType().isEmpty()) {
						// Only the first source type's code is used; with no source types the code
						// stays null.
						code = auditEvent.getSource().getType().get(0).getCode();
					}
					auditMessage.setAuditSourceIdentification(createAuditSourceIdentification(auditSourceId, auditEvent.getSource().getSite(), code));
						
					List<AuditEventEntityComponent> entityList = auditEvent.getEntity();
					ParticipantObjectIdentificationList poil = new ParticipantObjectIdentificationList();
					if (entityList != null) {
						// Each entity yields one participant object, added in list order.
						for (AuditEventEntityComponent entity : entityList){
							String participantObjectID = null;
							
							// Only the first value will be taken
							CodedValueType participantObjectIDTypeCode = null;
							
							if (entity.getWhat().getIdentifier() != null && !entity.getWhat().getIdentifier().isEmpty()) {
								participantObjectID = entity.getWhat().getIdentifier().getValue();
								if(entity.getWhat().getIdentifier().getSystem() != null) {
									// Example: value 12345 with system urn:oid:1.2.3 becomes
									// 12345^^^&urn:oid:1.2.3&ISO; without a system the bare value
									// is kept.
									participantObjectID = participantObjectID + "^^^&" + entity.getWhat().getIdentifier().getSystem() + "&ISO";
								}
	
								// The ID type code uses the first coding of the identifier type,
								// with its system shortened the same way as the other codings.
								if (entity.getWhat().getIdentifier().getType() != null && !entity.getWhat().getIdentifier().getType().isEmpty() && entity.getWhat().getIdentifier().getType().getCodingFirstRep() != null) {
									participantObjectIDTypeCode = new CodedValueType();
									participantObjectIDTypeCode.setCodeSystemName(getSystemMappedValue(entity.getWhat().getIdentifier().getType().getCodingFirstRep().getSystem()));
									participantObjectIDTypeCode.setCsd_code(entity.getWhat().getIdentifier().getType().getCodingFirstRep().getCode());
									participantObjectIDTypeCode.setOriginalText(entity.getWhat().getIdentifier().getType().getCodingFirstRep().getDisplay());
								}
							}
							
							// Type, role and lifecycle codes are parsed as integers further down,
							// so they must be numeric strings when present.
							String participantObjectTypeCode = entity.getType().getCode();
							String participantObjectTypeCodeRole = entity.getRole().getCode();
							String participantObjectDataLifeCycle = entity.getLifecycle().getCode();
	
							String participantSensitivity = null;
							if (!entity.getSecurityLabel().isEmpty()) {
								// Only the code of the first security label is kept.
								participantSensitivity = entity.getSecurityLabel().get(0).getCode();
							}
							
							String participantObjectName = entity.getName();
							
							String participantObjectQueryType = null;
							if(entity.getQuery() != null) {
								// The MIME encoder wraps long output into lines of at most 76
								// characters separated by CRLF, unlike the plain encoder used for
								// details.
								participantObjectQueryType = Base64.getMimeEncoder().encodeToString(entity.getQuery());
							}
							
							List<AuditEventEntityDetailComponent> details = entity.getDetail();
							// Details are keyed by type, so a repeated type keeps only the last
							// value; a detail without a value is stored as null, a string value
							// as the Base64 of its UTF-8 bytes.
							HashMap<String, String> det = new HashMap<String, String>();
							if(details != null && !details.isEmpty()) {
								Iterator<AuditEventEntityDetailComponent> detailsIterator = details.iterator();
								while(detailsIterator.hasNext()) {
									AuditEventEntityDetailComponent od = detailsIterator.next();
									String type = od.getType();
									String value = null;
									if(od.getValue() != null) {
										// A Base64 binary value is already encoded text, so both
										// branches store a Base64 string.
										value = od.hasValueStringType() ? Base64.getEncoder().encodeToString(od.getValue().primitiveValue().getBytes(StandardCharsets.UTF_8))
												: od.getValueBase64BinaryType().getValueAsString();
									}
									det.put(type, value);
								}
							}
							// Example: a lifecycle code "6" becomes 6 and a missing code stays
							// null, while a code such as "abc" makes Integer.valueOf throw
							// NumberFormatException and aborts the whole mapping.
							Integer participantObjectDataLifeCycleVar = null;
							if(participantObjectDataLifeCycle != null) {
								participantObjectDataLifeCycleVar = Integer.valueOf(participantObjectDataLifeCycle);
							}
							Integer participantObjectTypeCodeVar = null;
							if(participantObjectTypeCode != null) {
								participantObjectTypeCodeVar = Integer.valueOf(participantObjectTypeCode);
							}
							Integer participantObjectTypeCodeRoleVar = null;
							if(participantObjectTypeCodeRole != null) {
								participantObjectTypeCodeRoleVar = Integer.valueOf(participantObjectTypeCodeRole);
							}
							// Absent identifiers, codes, sensitivity, query and name are passed as
							// null; the detail map is always present, even when empty.
							ParticipantObjectIdentificationType poi = createParticipantObjectIdentification(participantObjectID, participantObjectTypeCodeVar, participantObjectTypeCodeRoleVar, participantObjectDataLifeCycleVar, participantSensitivity, participantObjectIDTypeCode, participantObjectQueryType, det, participantObjectName);
							poil.add(poi);
						}				
					// An event with no entities still gets an empty participant object list.
					auditMessage.setParticipantObjectIdentifications(poil);
				}
			}
	        }
        }
        else {
        	throw new Exception("AuditEvent.agent is null!");
        }
        return auditMessage;
    }
    
    /**
     * Maps three known code system URIs to the short names used in the audit message. The match is
     * exact and case-sensitive, so any other spelling is returned as given.
     */
    private static String getSystemMappedValue(String system) {
    	// a coding without a system is passed through unchanged
    	if (system == null) {
    		return null;
    	}
    	switch(system) {
		case "http://dicom.nema.org/resources/ontology/DCM": return "DCM";
		case "urn:ihe:event-type-code": return "IHE Transactions";	
		case "urn:ietf:rfc:3881": return "RFC-3881";
		default: return system;
		}
	}
}
