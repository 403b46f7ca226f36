/*
 * Checks patient demographic queries before they are processed and rewrites their responses
 * afterwards. preExecute accepts only the PDQ query action with a PRPAIN201305UV02 body that has
 * no telecom parameter. postExecute reads the downstream PRPAIN201306UV02 response. With more than
 * five matches, it replaces that response with one built from the request, naming the query
 * parameters the caller left out. Otherwise it strips religion, race and ethnic group from each
 * matched person. Any failure is raised as an SException, and the result is marshalled back as the
 * transaction's SOAP response.
 */
package com.lanbelor.hl7.v3.handler.epd;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesQueryByParameterExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.HL7V3Action;
import com.lanbelor.hl7v3.messages.ObjectFactories;
import com.lanbelor.hl7v3.messages.creators.ResponseMessageCreator;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.MCAIMT900001UV01ActOrderRequired;
import com.lanbelor.hl7v3.ws.common.MCAIMT900001UV01DetectedIssueEvent;
import com.lanbelor.hl7v3.ws.common.MCAIMT900001UV01Requires;
import com.lanbelor.hl7v3.ws.common.MFMIMT700711UV01Reason;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.hl7v3.ws.common.TEL;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Arrays;
import java.util.List;

public class PDQQuery extends EPDHandler {

    /**
     * preExecute and postExecute both check the incoming SOAP action against this list before
     * reading any message.
     */
    private static final List<HL7V3Action> SUPPORTED_ACTIONS = Arrays.asList(HL7V3Action.PDQ_QUERY);

    public PDQQuery() {
        super();
    }

    @Override
    public void preExecute(SusiSoapTransactionInstance trans) throws SException {
        super.preExecute(trans);

        try {
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
            if (!SUPPORTED_ACTIONS.contains(action)) {
                throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
            }

            // The request body must have a single root element, which is unmarshalled into its HL7
            // V3 class. Any class other than PRPAIN201305UV02 is refused as a schema failure.
            Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
            if(!(msg instanceof PRPAIN201305UV02)) {
                throw new SException(SExceptionInfoHl7V3Server.SchemaValidationFailed, msg.getClass().getSimpleName() + "is not supported!", handler().buildCfgHierarchyInfo());
            }

            PRPAIN201305UV02 rq = (PRPAIN201305UV02) msg;
            // A query that carries any telecom parameter is refused, so searches can only use the
            // other parameters.
            TEL telecom = FindCandidatesExtractor.extractTelecom(rq);
            if (telecom != null) {
                throw new SException(SExceptionInfoHl7V3Server.SemanticValidationFailed, "Search By Telecom is not allowed!", handler().buildCfgHierarchyInfo());
            }

        } catch (Exception e) {
            // SExceptions raised above pass through with their own info code. Any other failure,
            // such as an unknown action or an unmarshalling error, is wrapped as
            // V3ProcessingFailed with its message.
            if (e instanceof SException)
                throw (SException) e;
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }
    }

    @Override
    public HandlerTerminationCondition postExecute(SusiSoapTransactionInstance trans) throws SException {
        try {
            HL7V3Action action = HL7V3Action.forName(trans.data().soapAction().rqAction());
            if (!SUPPORTED_ACTIONS.contains(action)) {
                throw new Exception(trans.data().soapAction().rqAction() + "is not supported!");
            }

            Message msg = MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRspBodyRootElem(), true));
            if(!(msg instanceof PRPAIN201306UV02)) {
                throw new SException(SExceptionInfoHl7V3Server.SchemaValidationFailed, msg.getClass().getSimpleName() + "is not supported!", handler().buildCfgHierarchyInfo());
            }

            PRPAIN201306UV02 rsp = (PRPAIN201306UV02) msg;

            // Example: a response with six patients takes the first branch and its matches are
            // withheld. A response with three patients keeps them, with their sensitive fields
            // removed.
            int count = FindCandidatesResponseExtractor.countPatient(rsp);
            if (count > 5) {
                // >5 Treffer alle löschen + details requested mitgeben
                PRPAIN201305UV02 rq = (PRPAIN201305UV02) MessageUnmarshaller.unmarshall(STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqBodyRootElem(), true));
                // From here on, the downstream response and its matches are discarded.
                rsp = (PRPAIN201306UV02) ResponseMessageCreator.createResponseMessage(rq, (String) null);
                PRPAMT201306UV02QueryByParameter queryByParameter = FindCandidatesExtractor.extractQueryByParameter(rq);
                if (FindCandidatesQueryByParameterExtractor.extractAddress(queryByParameter) == null) {
                    addRequiredAttribute(rsp, "PatientAddressRequested");
                }

                if (FindCandidatesQueryByParameterExtractor.extractAdministrativeGender(queryByParameter) == null) {
                    addRequiredAttribute(rsp, "LivingSubjectAdministrativeGenderRequested");
                }

                if (FindCandidatesQueryByParameterExtractor.extractBirthPlace(queryByParameter) == null) {
                    addRequiredAttribute(rsp, "LivingSubjectBirthPlaceNameRequested");
                }
            } else {
                // Indexes run from 0 to count-1. An entry with no person is left unchanged.
                for (int i=0; i < count; i++) {
                    PRPAMT201310UV02Patient patient = FindCandidatesResponseExtractor.extractPatient(rsp, i);
                    if (patient != null && patient.getPatientPerson() != null && patient.getPatientPerson().getValue() != null) {
                        PRPAMT201310UV02Person person = patient.getPatientPerson().getValue();
                        // Religion is set to null and the race and ethnic group lists are emptied
                        // in place, so these fields are not passed on.
                        person.setReligiousAffiliationCode(null);
                        person.getRaceCode().clear();
                        person.getEthnicGroupCode().clear();
                        // The modified person is wrapped in a new element from the PDQ supplier
                        // object factory and set back on the patient.
                        patient.setPatientPerson(ObjectFactories.pdqsupplierObjectFactory.createPRPAMT201310UV02PatientPatientPerson(person));
                    }
                }
            }

            // Both branches end here. The response, replaced or not, is marshalled to a DOM
            // document whose root element becomes the transaction's SOAP response.
            trans.data().createSetSoapRsp(MessageMarshaller.toDocument(rsp).getDocumentElement(), trans.stl());
        } catch (Exception e) {
            if (e instanceof SException)
                throw (SException) e;
            throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Adds one required-attribute code to the response's control act. The first call creates a
     * reasonOf entry holding a detected-issue event. Every call then appends one TRIG requirement
     * carrying an RQO act coded with the attribute name. Example: if address and gender are both
     * missing, one reasonOf ends up with two triggers. A null message, control act or attribute
     * name makes the call do nothing.
     */
    public void addRequiredAttribute(PRPAIN201306UV02 msg, String requiredAttribute) {
        if (msg != null && msg.getControlActProcess() != null && requiredAttribute != null) {
            if (msg.getControlActProcess().getReasonOf().size() == 0) {
                MFMIMT700711UV01Reason reasonOf = new MFMIMT700711UV01Reason();
                reasonOf.setTypeCode("RSON");
                MCAIMT900001UV01DetectedIssueEvent detectedIssueEvent = new MCAIMT900001UV01DetectedIssueEvent();
                detectedIssueEvent.getClassCode().add("ALRT");
                detectedIssueEvent.getMoodCode().add("EVN");
                detectedIssueEvent.setCode(CodeCreator.createCode("ActAdministrativeDetectedIssueCode", "2.16.840.1.113883.5.4"));
                reasonOf.setDetectedIssueEvent(detectedIssueEvent);
                msg.getControlActProcess().getReasonOf().add(reasonOf);
            }
            MCAIMT900001UV01Requires trigger = new MCAIMT900001UV01Requires();
            trigger.getTypeCode().add("TRIG");
            MCAIMT900001UV01ActOrderRequired attributeRequired = new MCAIMT900001UV01ActOrderRequired();
            attributeRequired.getClassCode().add("ACT");
            attributeRequired.getMoodCode().add("RQO");
            attributeRequired.setCode(CodeCreator.createCode(requiredAttribute, "2.16.756.5.30.1.127.3.10.2.1", CE.class));
            trigger.setActOrderRequired(attributeRequired);

            // The trigger is added to the first reasonOf entry and relies on that entry having a
            // detected-issue event, which the block above supplies.
            msg.getControlActProcess().getReasonOf().get(0).getDetectedIssueEvent().getTriggerFor().add(trigger);
        }
    }

}
