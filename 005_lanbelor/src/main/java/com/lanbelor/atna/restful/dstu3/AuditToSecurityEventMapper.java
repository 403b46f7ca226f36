/*
 * Converts the common audit message model into an HL7 FHIR DSTU3 AuditEvent through the single
 * static method map. The method walks four optional sections of the message in order: event
 * identification, active participants, audit source identification, and participant object
 * identification. For each section it fills the matching AuditEvent fields, and it skips a section
 * outright when its getter returns null. Coded values are copied into FHIR Coding objects with
 * code system name as system and original text as display. No state is kept between calls, and
 * each call builds and returns a new AuditEvent.
 */
package com.lanbelor.atna.restful.dstu3;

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

import org.hl7.fhir.dstu3.model.AuditEvent;
import org.hl7.fhir.dstu3.model.CodeableConcept;
import org.hl7.fhir.dstu3.model.Coding;
import org.hl7.fhir.dstu3.model.Identifier;
import org.hl7.fhir.dstu3.model.Reference;
import org.joda.time.DateTime;

/**
 * Has no fields and only a static method, so callers use it without creating an instance.
 */
public class AuditToSecurityEventMapper {

    /**
     * Maps the common audit message representation to an AuditEvent object
     * @param am The common audit message object (AuditMessageType) to map to an AuditEvent object
     * @return returns the AuditEvent object mapped from the common audit message object (AuditMessageType)
     */
    public static AuditEvent map(AuditMessageType am) {
        // Starts empty, so every field belonging to a missing section or value simply stays unset
        // in the result.
        AuditEvent auditEvent = new AuditEvent();

        // Map event identification fields
        EventIdentificationType ei = am.getEventIdentification();
        // When the event identification section is absent, type, subtype, action, recorded time,
        // outcome, outcome description and purpose of event are all left unset.
        if (ei != null) {
            EventIDType eit = ei.getEventId();
            // Both the event ID and its coded values must be present, otherwise the event type
            // stays unset.
            if (eit != null && eit.getValues() != null) {
                Coding eventTypeCDT = new Coding();
                CodedValueType codedValueType = eit.getValues();
                eventTypeCDT.setCode(codedValueType.getCsd_code());
                eventTypeCDT.setSystem(codedValueType.getCodeSystemName());
                eventTypeCDT.setDisplay( codedValueType.getOriginalText());
                auditEvent.setType(eventTypeCDT);
            }

            //map subtypes
            EventTypeCodeList eventTypeCodeList = ei.getEventTypeCodeList();
            if(eventTypeCodeList != null){
                int size = eventTypeCodeList.getSize();
                // The size only sets the initial capacity; entries whose coded values are null are
                // dropped, so three codes with one null value yield two subtypes.
                ArrayList<Coding> subtypes = new ArrayList<>(size);
                for(int i = 0 ; i < size ; i++){
                    EventTypeCodeType eventTypeCodeType = eventTypeCodeList.get(i);
                    CodedValueType cvt = eventTypeCodeType.getValues();
                    if(cvt != null) {
                        Coding dt = new Coding();
                        dt.setCode(cvt.getCsd_code());
                        dt.setSystem(cvt.getCodeSystemName());
                        dt.setDisplay(cvt.getOriginalText());
                        subtypes.add(dt);
                    }
                }
                // Set whenever the list object exists, so an empty code list still produces an
                // empty subtype list.
                auditEvent.setSubtype(subtypes);
            }


            String actionCode = ei.getEventActionCodes();
            if(actionCode !=null ){
                // Matching is exact and case sensitive, so a value such as "c" or "X" leaves the
                // action unset.
                if(actionCode.equals("C")){
                    auditEvent.setAction(AuditEvent.AuditEventAction.C);
                } else if (actionCode.equals("D")){
                    auditEvent.setAction(AuditEvent.AuditEventAction.D);
                }  else if (actionCode.equals("E")){
                    auditEvent.setAction(AuditEvent.AuditEventAction.E);
                }  else if (actionCode.equals("R")){
                    auditEvent.setAction(AuditEvent.AuditEventAction.R);
                }  else if (actionCode.equals("U")){
                    auditEvent.setAction(AuditEvent.AuditEventAction.U);
                }
            }



            DateTime dt = ei.getEventDateTime();
            if(dt != null){
                // Converted from the Joda DateTime to a java.util.Date for the FHIR recorded
                // field.
                auditEvent.setRecorded(dt.toDate());
            }

            int v = ei.getEventOutcomeIndicator();
            // The numeric indicator maps success to outcome 0 and the minor, serious and major
            // failures to 4, 8 and 12; any other integer leaves the outcome unset.
            if(v == EventOutcomeIndicatorCodes.NOMINAL_SUCCESS){
                auditEvent.setOutcome(AuditEvent.AuditEventOutcome._0);
            } else if(v == EventOutcomeIndicatorCodes.MINOR_FAILURE){
                auditEvent.setOutcome(AuditEvent.AuditEventOutcome._4);
            } else if(v == EventOutcomeIndicatorCodes.SERIOUS_FAILURE){
                auditEvent.setOutcome(AuditEvent.AuditEventOutcome._8);
            } else if(v == EventOutcomeIndicatorCodes.MAJOR_FAILURE){
                auditEvent.setOutcome(AuditEvent.AuditEventOutcome._12);
            }

            EventOutcomeDescriptionType eventOutcomeDescriptionType = ei.getEventOutcomeDescription();
            if(eventOutcomeDescriptionType != null){
                String value = eventOutcomeDescriptionType.getValue();
                // The description text is passed through as is, including when it is null.
                auditEvent.setOutcomeDesc(value);
            }

            PurposeOfUseList pl = ei.getPurposeOfUseList();
            if(pl != null){
                int size = pl.getSize();
                ArrayList<CodeableConcept> purposes = new ArrayList<>(size);
                for(int i = 0 ; i < size ; i++){
                    PurposeOfUseType pt = pl.get(i);
                    CodedValueType cvt = pt.getValues();
                    if(cvt != null) {
                        // Each purpose gets its own CodeableConcept holding exactly one Coding,
                        // unlike roles, which share a single concept.
                        CodeableConcept codeableConcept = new CodeableConcept();
                        Coding cd = new Coding();
                        cd.setCode(cvt.getCsd_code());
                        cd.setSystem(cvt.getCodeSystemName());
                        cd.setDisplay(cvt.getOriginalText());
                        codeableConcept.addCoding(cd);
                        purposes.add(codeableConcept);
                    }
                }
                auditEvent.setPurposeOfEvent(purposes);
            }
        }

        // Map Participants
        ActiveParticipantList participantList = am.getActiveParticipantList();
        if (participantList != null) {
            int participantListCount = participantList.getSize();

            // Produces one agent per participant, in list order.
            ArrayList<AuditEvent.AuditEventAgentComponent> eventParticipantList = new ArrayList<>(participantListCount);

            for (int i = 0; i < participantListCount; i++) {
                ActiveParticipantType at = participantList.get(i);
                AuditEvent.AuditEventAgentComponent eventParticipant = new AuditEvent.AuditEventAgentComponent();

                // Set role id code
                RoleIdCodeList roleIdCodeList = at.getRoleIdCodeList();
                // Created fresh for each participant, so an agent with no role code list still
                // receives an empty role list rather than an unset one.
                List<CodeableConcept> codeableConceptList = new ArrayList<>();
                if (roleIdCodeList != null) {
                    int roleIdCodeListCount = roleIdCodeList.getSize();

                    // All role codes of one participant go into this single CodeableConcept, so
                    // the role list holds at most one element; for example, two role codes give
                    // one concept with two codings.
                    CodeableConcept codeableConcept = new CodeableConcept();
                    ArrayList<Coding> roleCodings = new ArrayList<>(roleIdCodeListCount);
                    for (int j = 0; j < roleIdCodeListCount; j++) {
                        RoleIdCodeType rit = roleIdCodeList.get(j);
                        // The Coding is built before the null check but is added only when the
                        // role code carries coded values.
                        Coding cd = new Coding();
                        CodedValueType cvt = rit.getValues();
                        if(cvt != null) {
                            cd.setCode(cvt.getCsd_code());
                            cd.setSystem(cvt.getCodeSystemName());
                            cd.setDisplay(cvt.getOriginalText());
                            roleCodings.add(cd);
                        }
                    }
                    codeableConcept.setCoding(roleCodings);
                    codeableConceptList.add(codeableConcept);
                }
                eventParticipant.setRole(codeableConceptList);

                // Set user id
                String userId = at.getUserID();
                // An Identifier is created even when the user ID is null, so every agent carries
                // an identifier object.
                eventParticipant.setUserId(new Identifier().setValue(userId));

                // Set alternative user id
                String altUserName = at.getAlternativeUserId();
                eventParticipant.setAltId(altUserName);

                // Set user name
                String userName = at.getUserName();
                eventParticipant.setName(userName);

                // Whether the user is the requestor of the audited event
                boolean uir = at.userIsRequestor();
                eventParticipant.setRequestor(uir);

                // Map the participant's media types, if any
                MediaIdentifierType mediaIdentifier = at.getMediaIdentifier();
                if (mediaIdentifier != null) {
                    MediaTypeList mtl = mediaIdentifier.getMediaTypeList();
                    if (mtl != null) {
                        int mediaListCount = mtl.getSize();
                        // Each non-null media coding replaces the previous one through setMedia,
                        // so with two media types the agent ends up with the second.
                        for (int j = 0; j < mediaListCount; j++) {
                            MediaTypeType media = mtl.get(j);
                            CodedValueType cvt = media.getValues();

                            if(cvt != null) {
                                Coding cd = new Coding();
                                cd.setCode(cvt.getCsd_code());
                                cd.setSystem(cvt.getCodeSystemName());
                                cd.setDisplay(cvt.getOriginalText());
                                eventParticipant.setMedia(cd);
                            }
                        }
                    }
                }

                // Map network address. NetworkAddress ==> AuditEventAgentNetworkComponent
                AuditEvent.AuditEventAgentNetworkComponent networkComponent = new AuditEvent.AuditEventAgentNetworkComponent();
                networkComponent.setAddress(at.getNetworkAccessPointId());
                // Type codes 1 through 5 map to the enum constant with the same number; any other
                // code leaves the network type unset.
                if (at.getNetworkAccessTypeCode() == 4) {
                    networkComponent.setType(AuditEvent.AuditEventAgentNetworkType._4);
                } else if (at.getNetworkAccessTypeCode() == 2) {
                    networkComponent.setType(AuditEvent.AuditEventAgentNetworkType._2);
                } else if (at.getNetworkAccessTypeCode() == 1) {
                    networkComponent.setType(AuditEvent.AuditEventAgentNetworkType._1);
                } else if (at.getNetworkAccessTypeCode() == 3) {
                    networkComponent.setType(AuditEvent.AuditEventAgentNetworkType._3);
                } else if (at.getNetworkAccessTypeCode() == 5) {
                    networkComponent.setType(AuditEvent.AuditEventAgentNetworkType._5);
                }
                eventParticipant.setNetwork(networkComponent);

                eventParticipantList.add(eventParticipant);
            }
            // Add the list of active participants to the AuditEvent
            auditEvent.setAgent(eventParticipantList);
        }

        // Map audit source identification. AuditSourceIdentification ==> AuditEventSourceComponent
        AuditSourceIdentificationType auditSource = am.getAuditSourceIdentification();
        if (auditSource != null) {
            // Built only when the message has an audit source section; otherwise the AuditEvent
            // gets no source.
            AuditEvent.AuditEventSourceComponent source = new AuditEvent.AuditEventSourceComponent();

            // Set Enterprise site ID
            source.setSite(auditSource.getAuditEnterpriseSiteId());

            // Set audit source ID
            source.setIdentifier(new Identifier().setValue(auditSource.getAuditSourceId()));

            // Now add Audit Source Type Codes if any
            AuditSourceTypeCodeList auditSourceTypeCodeList = auditSource.getAuditSourceTypeCodeList();
            if (auditSourceTypeCodeList != null) {
                int auditTypeCodeCount = auditSourceTypeCodeList.getSize();

                ArrayList<Coding> sourceTypes = new ArrayList<>();
                for (int j = 0; j < auditTypeCodeCount; j++) {
                    AuditSourceTypeCodeType ess = auditSourceTypeCodeList.get(j);
                    Coding dt = new Coding();
                    // Only the raw value becomes the code; the resulting Coding has no system or
                    // display.
                    dt.setCode(ess.getValue());
                    sourceTypes.add(dt);
                }

                source.setType(sourceTypes);
            }

            auditEvent.setSource(source);
        }

        // map participant object identification list
        ParticipantObjectIdentificationList poiList = am.getParticipantObjectIdentificationList();
        if (poiList != null) {
            int poiCount = poiList.getSize();
            ArrayList<AuditEvent.AuditEventEntityComponent> polist = new ArrayList<>(poiCount);
            for (int i = 0; i < poiCount; i++) {
                ParticipantObjectIdentificationType poiType = poiList.get(i);
                AuditEvent.AuditEventEntityComponent rc = new AuditEvent.AuditEventEntityComponent();


                // Always attached to the entity; it is filled from the ID type code's coded values
                // only when both are present, otherwise it stays empty.
                Identifier id = new Identifier();
                ParticipantObjectIDTypeCodeType pot = poiType.getParticipantObjectIDTypeCode();
                if(pot != null){
                    CodedValueType cvt = pot.getValues();
                    if(cvt != null){
                        // The ID type code's code becomes the identifier value, while the object
                        // ID itself is carried separately as the reference below.
                        id.setValue(cvt.getCsd_code());
                        id.setSystem(cvt.getCodeSystemName());
                    }
                }
                rc.setIdentifier(id);

                String oid = poiType.getParticipantObjectID();
                if(oid != null){
                    Reference ref = new Reference();
                    ref.setReference(oid);
                    rc.setReference(ref);
                }

                // -1 marks the type code, role and lifecycle as not set; any other integer, for
                // example 2, becomes the string code "2".
                int poTypeCode = poiType.getParticipantObjectTypeCode();
                if (poTypeCode != -1) {
                    Coding sysCD = new Coding();
                    sysCD.setCode(String.valueOf(poTypeCode));
                    rc.setType(sysCD);
                }

                int ptc = poiType.getParticipantObjectTypeCodeRole();
                // Reused as a variable for role, lifecycle and sensitivity, but a new Coding is
                // created before each use, so no Coding instance is shared between fields.
                Coding codedt;
                if (ptc != -1) {
                    codedt = new Coding();
                    codedt.setCode(String.valueOf(ptc));
                    rc.setRole(codedt);
                }

                int lf = poiType.getParticipantObjectDataLifeCycle();
                if (lf != -1) {
                    codedt = new Coding();
                    codedt.setCode(String.valueOf(lf));
                    rc.setLifecycle(codedt);
                }
                List<Coding> elCodeList;
                // The security label is always set as a one-element list, so a null sensitivity
                // still yields a single Coding without a code.
                String poSensObj = poiType.getParticipantObjectSensitivity();
                elCodeList = new ArrayList<>(1);
                codedt = new Coding();
                codedt.setCode(poSensObj);
                elCodeList.add(codedt);
                rc.setSecurityLabel(elCodeList);

                ParticipantObjectNameType pnt = poiType.getParticipantObjectName();
                if(pnt!=null){
                    rc.setName(pnt.getValue());
                }

                ParticipantObjectDescriptionList podesList = poiType.getParticipantObjectDescriptionList();
                if(podesList != null){
                    int sz = podesList.getSize();
                    // setDescription replaces the value on each pass, so only the last non-null
                    // description in the list is kept.
                    for(int k=0 ; k<sz ; k++){
                        ParticipantObjectDescriptionType pdesc = podesList.get(k);
                        if(pdesc != null)
                            rc.setDescription(pdesc.getValue());
                    }
                }

                ParticipantObjectQueryType pq = poiType.getParticipantObjectQuery();
                if(pq != null) {
                    // The query text is Base64 decoded with the MIME decoder, which ignores line
                    // separators and other characters outside the Base64 alphabet; invalid padding
                    // throws IllegalArgumentException out of map.
                    if(pq.getValue() != null)
                        rc.setQuery(Base64.getMimeDecoder().decode(pq.getValue()));
                }

                ParticipantObjectDetailList details = poiType.getParticipantObjectDetailList();
                if(details != null){
                    int sz = details.getSize();
                    ArrayList<AuditEvent.AuditEventEntityDetailComponent> edet = new ArrayList<>(sz);
                    for(int k=0 ; k<sz ; k++){
                        ParticipantObjectDetailType detailType = details.get(k);
                        // One detail component is created for every list entry, with its type
                        // copied unchanged.
                        AuditEvent.AuditEventEntityDetailComponent od = new AuditEvent.AuditEventEntityDetailComponent();
                        od.setType(detailType.getType());

                        String value = detailType.getValue();
                        // A null value leaves the detail without a value, but the detail is still
                        // added; a non-null value is Base64 decoded the same way as the query.
                        if(value != null)
                            od.setValue(Base64.getMimeDecoder().decode(detailType.getValue()));
                        edet.add(od);
                    }
                    rc.setDetail(edet);
                }
                polist.add(rc);
            }
            // Entities are set once, after the loop, in the same order as the source list.
            auditEvent.setEntity(polist);
        }

        // The returned event holds only the fields whose source values were found along the way.
        return auditEvent;
    }
}
