/*
 * Converts an audit message object into a new FHIR R4 AuditEvent. The conversion covers event
 * identification, active participants, audit source and participant objects. The static map walks
 * each part of the message in turn and copies present values into the matching AuditEvent
 * elements. Absent parts leave those elements unset. Code system names on some coded values are
 * passed through getSystemMappedValue to become system URIs. No state is kept between calls, so
 * each call works only on its argument and the event it returns.
 */
package com.lanbelor.atna.restful.r4;

import com.lanbelor.audit.transition.ActiveParticipantList;
import com.lanbelor.audit.transition.ActiveParticipantType;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.audit.transition.AuditSourceIdentificationType;
import com.lanbelor.audit.transition.AuditSourceTypeCodeList;
import com.lanbelor.audit.transition.AuditSourceTypeCodeType;
import com.lanbelor.audit.transition.CodedValueType;
import com.lanbelor.audit.transition.EventIDType;
import com.lanbelor.audit.transition.EventIdentificationType;
import com.lanbelor.audit.transition.EventOutcomeDescriptionType;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;
import com.lanbelor.audit.transition.EventTypeCodeList;
import com.lanbelor.audit.transition.EventTypeCodeType;
import com.lanbelor.audit.transition.MediaIdentifierType;
import com.lanbelor.audit.transition.MediaTypeList;
import com.lanbelor.audit.transition.MediaTypeType;
import com.lanbelor.audit.transition.ParticipantObjectDescriptionList;
import com.lanbelor.audit.transition.ParticipantObjectDescriptionType;
import com.lanbelor.audit.transition.ParticipantObjectDetailList;
import com.lanbelor.audit.transition.ParticipantObjectDetailType;
import com.lanbelor.audit.transition.ParticipantObjectIDTypeCodeType;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationList;
import com.lanbelor.audit.transition.ParticipantObjectIdentificationType;
import com.lanbelor.audit.transition.ParticipantObjectNameType;
import com.lanbelor.audit.transition.ParticipantObjectQueryType;
import com.lanbelor.audit.transition.PurposeOfUseList;
import com.lanbelor.audit.transition.PurposeOfUseType;
import com.lanbelor.audit.transition.RoleIdCodeList;
import com.lanbelor.audit.transition.RoleIdCodeType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.hl7.fhir.r4.model.AuditEvent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventAction;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentNetworkType;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventEntityDetailComponent;
import org.hl7.fhir.r4.model.AuditEvent.AuditEventOutcome;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.CodeableConcept;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Identifier;
import org.joda.time.DateTime;

public class AuditToSecurityEventMapper {
	
	/**
	 * Used for event type, event subtype, agent role and entity identifier type codings;
	 * purpose-of-use and media codings copy the code system name unmapped.
	 */
	private static String getSystemMappedValue ( String system ) {
		// A coded value without a code system name gives a coding without system; any name other
		// than the three listed is returned unchanged.
		if ( system == null )
			return null;
		switch ( system ) {
		case "DCM" :
			return "http://dicom.nema.org/resources/ontology/DCM";
		case "IHE Transactions" :
			return "urn:ihe:event-type-code";
		case "RFC-3881" :
			return "urn:ietf:rfc:3881";
		default:
			return system;
		}
		
	}
	
	/**
	 * Builds the result in one pass of independent blocks, each reading one part of am and setting
	 * the matching element of ae. Nothing is validated or defaulted, so a message with no parts
	 * yields an empty AuditEvent. am itself must not be null.
	 */
	public static AuditEvent map ( final AuditMessageType am ) {
		AuditEvent ae = new AuditEvent();
		
		{
			// When event identification is null, type, subtype, action, recorded time, outcome,
			// outcome description and purpose of event all stay unset.
			EventIdentificationType et = am.getEventIdentification();
			if ( et != null ) {
				// 1-Event type
				{
					EventIDType it = et.getEventId();
					// The type is only set when the event ID carries coded values; an ID with null
					// values leaves the type unset.
					if ( it!=null && it.getValues()!=null ) {
						Coding cdt= new Coding();
						CodedValueType itValues = it.getValues();
						cdt.setCode(itValues.getCsd_code());
						cdt.setSystem(getSystemMappedValue(itValues.getCodeSystemName()));
						cdt.setDisplay(itValues.getOriginalText());
						ae.setType(cdt);
					}
				}
				
				// 2-Event subtype
				{
					EventTypeCodeList eli = et.getEventTypeCodeList();
					if ( eli != null ) {
						int size = eli.getSize();
	 					// Entries whose coded values are null are skipped, so the list can be
	 					// shorter than size. A list of only such entries still replaces the
	 					// subtype with an empty list.
	 					List<Coding> codings = new ArrayList<Coding>(size);
						for ( int i=0;i<size;i++ ) {
							EventTypeCodeType etc = eli.get(i);
							
							CodedValueType cvt = etc.getValues();
							if ( cvt!=null ) {
								Coding coding = new Coding();
								coding.setCode(cvt.getCsd_code());
								coding.setSystem(getSystemMappedValue(cvt.getCodeSystemName()));
								coding.setDisplay(cvt.getOriginalText());
								codings.add(coding);
							}
						}
						ae.setSubtype(codings);
					}
				}
				
				// Event action C,R,U,D,E
				{
					// Matching is exact and case-sensitive on a single letter, so "c" or "CR"
					// leave the action unset rather than failing.
					String eactionCode = et.getEventActionCodes();
					if ( eactionCode!= null) {
						if ( eactionCode.equals("C") )
							ae.setAction(AuditEventAction.C);
						else
							if ( eactionCode.equals("D") )
								ae.setAction(AuditEventAction.D);
							else
								if ( eactionCode.equals("E") )
									ae.setAction(AuditEventAction.E);
								else
									if ( eactionCode.equals("R") )
										ae.setAction(AuditEventAction.R);
									else
										if ( eactionCode.equals("U") )
											ae.setAction(AuditEventAction.U);
					}
				}
				
				{ // Event date time
					DateTime eventDateTime = et.getEventDateTime();
					if ( eventDateTime!= null ) 
						ae.setRecorded(eventDateTime.toDate());
				}
				
				{// Event outcome indicator
					int outcomeIndicator = et.getEventOutcomeIndicator();
					// The four indicator constants map to FHIR outcome codes 0, 4, 8 and 12 in
					// that order; any other value leaves the outcome unset.
					if ( outcomeIndicator ==  EventOutcomeIndicatorCodes.NOMINAL_SUCCESS) {
						ae.setOutcome(AuditEventOutcome._0);
					}
					else
						if ( outcomeIndicator == EventOutcomeIndicatorCodes.MINOR_FAILURE) {
							ae.setOutcome(AuditEventOutcome._4);
						}
						else
							if ( outcomeIndicator == EventOutcomeIndicatorCodes.SERIOUS_FAILURE ) {
								ae.setOutcome(AuditEventOutcome._8);
							}
							else
								if ( outcomeIndicator == EventOutcomeIndicatorCodes.MAJOR_FAILURE ) {
									ae.setOutcome(AuditEventOutcome._12);
								}
				}
				{// Event Outcome description
					EventOutcomeDescriptionType outDesc = et.getEventOutcomeDescription();
					if ( outDesc != null ) {
						ae.setOutcomeDesc(outDesc.getValue());
					}
				}
				
				{// Purpose of use list
					PurposeOfUseList pul = et.getPurposeOfUseList();
					if( pul!=null ) {
						// Each coded value becomes its own CodeableConcept holding a single
						// coding. Three purposes therefore give three concepts, not one concept
						// with three codings.
						List<CodeableConcept> cdtList = new ArrayList<>();
						for ( int i=0;i<pul.getSize();i++ ) {
							PurposeOfUseType pou = pul.get(i);
							CodedValueType cvt = pou.getValues();
							if ( cvt!= null ){
								Coding coding = new Coding();
								coding.setCode(cvt.getCsd_code());
								coding.setSystem(cvt.getCodeSystemName());
								coding.setDisplay(cvt.getOriginalText());
								
								CodeableConcept codeableConcept = new CodeableConcept();
								codeableConcept.addCoding(coding);
								cdtList.add(codeableConcept);
							}
						}
						// When no entry had coded values, purpose of event is left unset rather
						// than set to an empty list.
						if ( !cdtList.isEmpty() )
							ae.setPurposeOfEvent(cdtList);
					}
				}
			} 
		}
		{ // Active participant list
			ActiveParticipantList apl = am.getActiveParticipantList();
			if ( apl != null ) {
				// One agent is produced per participant, even when every field of the participant
				// is null. Agent order matches list order.
				List<AuditEventAgentComponent> auditEventComponentList = new ArrayList<>();
				for ( int i=0;i<apl.getSize();i++ ) {
					ActiveParticipantType apt = apl.get(i);
					org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentComponent agent = new org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentComponent();
					{ // Role coded
						RoleIdCodeList rfcl = apt.getRoleIdCodeList();
						if ( rfcl != null ) {
							// All role codings of one participant are gathered into a single
							// CodeableConcept. The agent's role list therefore holds at most one
							// element.
							List<Coding> roleCodingList = new ArrayList<>();
							for ( int j=0;j<rfcl.getSize();j++ ) {
								RoleIdCodeType roleType = rfcl.get(j);
								Coding roleCoding = new Coding();
								{
									CodedValueType cvt = roleType.getValues();
									if ( cvt != null ){
										roleCoding.setCode(cvt.getCsd_code());
										roleCoding.setSystem(getSystemMappedValue(cvt.getCodeSystemName()));
										roleCoding.setDisplay(cvt.getOriginalText());
										
										roleCodingList.add(roleCoding);
									}
								}
							}
							if ( !roleCodingList.isEmpty() ) {
								CodeableConcept roleCodeableConcept = new CodeableConcept();
								roleCodeableConcept.setCoding(roleCodingList);
								List<CodeableConcept> roleList = new ArrayList<>();
								roleList.add(roleCodeableConcept);
								agent.setRole(roleList);
							}
						}
					}
					{ // User ID
						String uid = apt.getUserID();
						if ( uid != null )
							agent.getWho().setIdentifier(new Identifier().setValue(uid));
					}
					{
						String aui = apt.getAlternativeUserId();
						if ( aui != null )
							agent.setAltId(aui);
					}
					{
						String userName = apt.getUserName();
						if ( userName != null )
							agent.setName(userName);
					}
					{
						// A boolean is always available, so requestor is set on every agent.
						boolean requestor = apt.userIsRequestor();
						agent.setRequestor(requestor);
					}
					{
						MediaIdentifierType mi = apt.getMediaIdentifier();
						if ( mi!= null ) {
							MediaTypeList mtl = mi.getMediaTypeList();
							if ( mtl != null ) {
								int size = mtl.getSize();
								for ( int j=0;j<size;j++ ) {
									MediaTypeType mt = mtl.get(j);
									CodedValueType cvt = mt.getValues();
									if ( cvt!= null ) {
										Coding dt = new Coding();
										dt.setCode(cvt.getCsd_code());
										dt.setSystem(cvt.getCodeSystemName());
										dt.setDisplay(cvt.getOriginalText());
										
										// setMedia replaces any earlier value, so with several
										// media types only the last one with coded values remains.
										agent.setMedia(dt);
									}
								}
							}
						}
					}
					{ // Network
						// A network component is attached to every agent even when the address is
						// null. Its type is only set for access type codes 1 to 5; for example,
						// code 0 or 6 leaves it unset.
						org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentNetworkComponent pn = new org.hl7.fhir.r4.model.AuditEvent.AuditEventAgentNetworkComponent();
						pn.setAddress(apt.getNetworkAccessPointId());
						
						if ( apt.getNetworkAccessTypeCode() == 1 ) {
							pn.setType(AuditEventAgentNetworkType._1);
						}
						else
							if ( apt.getNetworkAccessTypeCode() == 2 ) {
								pn.setType(AuditEventAgentNetworkType._2);
							}
							else
								if ( apt.getNetworkAccessTypeCode() == 3 ) {
									pn.setType(AuditEventAgentNetworkType._3);
								}
								else
									if ( apt.getNetworkAccessTypeCode() == 4 ) {
										pn.setType(AuditEventAgentNetworkType._4);
									}
									else
										if ( apt.getNetworkAccessTypeCode() == 5 ) {
											pn.setType(AuditEventAgentNetworkType._5);
										}
						
								
						agent.setNetwork(pn);
					}
					auditEventComponentList.add(agent);
				}
				ae.setAgent(auditEventComponentList);
			}
			
			{ // Audit source
				// This block sits inside the participant block but outside its null check, so the
				// source is mapped whether or not a participant list exists.
				AuditSourceIdentificationType asit = am.getAuditSourceIdentification();
				if ( asit!= null ) {
					AuditEvent.AuditEventSourceComponent source = new AuditEvent.AuditEventSourceComponent();
					source.setSite(asit.getAuditEnterpriseSiteId());
					// The observer identifier is created even when the audit source ID is null,
					// giving an identifier without a value.
					source.getObserver().setIdentifier(new Identifier().setValue(asit.getAuditSourceId()));
					
					{
						AuditSourceTypeCodeList astcl = asit.getAuditSourceTypeCodeList();
						if ( astcl != null ) {
							int size = astcl.getSize();
							List<Coding> cdl = new ArrayList<>();
							for ( int i=0;i<size;i++ ) {
								AuditSourceTypeCodeType astct = astcl.get(i);
								Coding cdt = new Coding();
								// Source type codings carry only a code; no system or display is
								// filled in.
								cdt.setCode(astct.getValue());
								cdl.add(cdt);
							}
							source.setType(cdl);
						}
					}
					
					ae.setSource(source);
				}
			}
			{// Participant Object List
				ParticipantObjectIdentificationList poil = am.getParticipantObjectIdentificationList();
				if ( poil != null ){
					int size = poil.getSize();
					// One entity is produced per participant object, in list order.
					List<AuditEventEntityComponent> polist = new ArrayList<>(size);
					for ( int i=0;i<size;i++ ) {
						ParticipantObjectIdentificationType poit = poil.get(i);
						AuditEventEntityComponent entity = new AuditEventEntityComponent();
						{// Participant Object identifier
							// An identifier is always attached to the entity's what reference,
							// possibly empty when neither an ID type nor an ID is present.
							Identifier identifier = new Identifier();
							ParticipantObjectIDTypeCodeType oidt = poit.getParticipantObjectIDTypeCode();
							if ( oidt != null ) {
								CodedValueType cvt = oidt.getValues();
								if ( cvt != null ) {
									// Only the code and mapped system are copied; the display
									// argument is null, so any original text is dropped.
									identifier.getType().addCoding(new Coding(getSystemMappedValue(cvt.getCodeSystemName()), cvt.getCsd_code(), null));
								}
							}
							String suid = poit.getParticipantObjectID();
							if ( suid != null )
								identifier.setValue(suid);
							entity.getWhat().setIdentifier(identifier);
						}
						{
							int poicode = poit.getParticipantObjectTypeCode();
							// -1 marks an absent value. Any other number becomes its decimal text,
							// so a type code of 2 gives the code "2".
							if ( poicode != -1 ){
								entity.setType(new Coding().setCode(String.valueOf(poicode)));
							}
						}
						{
							int poicode = poit.getParticipantObjectTypeCodeRole();
							if ( poicode != -1 ){
								entity.setRole(new Coding().setCode(String.valueOf(poicode)));
							}
						}
						{
							int poicode = poit.getParticipantObjectDataLifeCycle();
							if ( poicode != -1 ){
								entity.setLifecycle(new Coding().setCode(String.valueOf(poicode)));
							}
						}
						{
							String sensitivity = poit.getParticipantObjectSensitivity();
							// A one-element security label list is set for every entity; when
							// sensitivity is null the single coding has no code.
							List<Coding> securityLabels = new ArrayList<Coding>(1);
							securityLabels.add(new Coding().setCode(sensitivity));
							entity.setSecurityLabel(securityLabels);
						}
						{
							ParticipantObjectNameType poNameType = poit.getParticipantObjectName();
							if ( poNameType != null ) {
								entity.setName(poNameType.getValue());
							}
						}
						{
							// Description list: the last entry wins
							ParticipantObjectDescriptionList desclist = poit.getParticipantObjectDescriptionList();
							if ( desclist != null ) {
								int s = desclist.getSize();
								for ( int u=0;u<s;u++ ) {
									ParticipantObjectDescriptionType podt = desclist.get(u);
									if ( podt != null )
										entity.setDescription(podt.getValue());
								}
							}
						
						}
						{
							ParticipantObjectQueryType poquery = poit.getParticipantObjectQuery();
							if ( poquery != null && poquery.getValue() != null ) {
								// The MIME decoder accepts Base64 split by line breaks, and the
								// decoded bytes become the query. Malformed input makes decode
								// throw IllegalArgumentException, which aborts the whole mapping.
								entity.setQuery(Base64.getMimeDecoder().decode(poquery.getValue()));
							}
						}
						{
							ParticipantObjectDetailList details = poit.getParticipantObjectDetailList();
							if ( details != null ) {
								int size1 = details.getSize();
								List<AuditEventEntityDetailComponent> lidet = new ArrayList<AuditEvent.AuditEventEntityDetailComponent>(size1);
								for ( int u=0;u<size1;u++ ) {
									ParticipantObjectDetailType de = details.get(u);
									AuditEventEntityDetailComponent od = new AuditEventEntityDetailComponent();
									
									// Unlike the query, the detail value is not decoded here; the
									// string is handed to Base64BinaryType as Base64 text.
									od.setType(de.getType());
									String value = de.getValue();
									if ( value != null )
										od.setValue(new Base64BinaryType(de.getValue()));
									
									// Details are added even when their value is null, so the
									// detail count always equals the source list size.
									lidet.add(od);
								}
								entity.setDetail(lidet);
							}
						}
						polist.add(entity);
					}
					ae.setEntity(polist);
				}
			}
		}
		// Elements whose source parts were missing remain unset on the returned event.
		return ae;
	}
}
