/*
 * Builds an HL7v2.5 RSP response from a PRPA_IN201306UV02 find-candidates response using HAPI's
 * RSP_K21 model. The header, acknowledgement, error, query parameter and query acknowledgement
 * segments are filled first. Then each subject of the control act process becomes one
 * QUERY_RESPONSE group, whose PID, PD1, QRI and NK1 content comes from the patient extracted for
 * that subject index. The public override passes the base class's configuration to the static
 * worker, where PID, NK1 and QPD conversion use it.
 */
package com.lanbelor.hl7v3.mapping.v3v2.pdq;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Group;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;

import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.HL7v2MapperConfiguration;
import com.lanbelor.hl7v3.mapping.AbstractV3V2Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.ERRConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSAConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.MSHConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.NK1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PD1Converter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QAKConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QPDConverter;
import com.lanbelor.hl7v3.mapping.v3v2.segments.QRIConverter;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

/**
 * <p>Transforms a PRPA_IN201306UV02 Find Candidates query response
 * to an HL7v2 RSP^K22 response:</p>
 * 
 * <pre>
 * {@code
 * MSH								Message Header							
 * MSA								Message Acknowledgement					
 * ERR								Error									
 * QAK								Query Acknowledgment					
 * QPD								Query Parameter Definition				
 * QUERY_RESPONSE (one per subject)	Query Response							
 *   PID							Patient Identification					
 *   PD1							Additional Demographics					
 *   NK1							Next of Kin/Associated Parties			
 *   QRI							Query Response Instance					
 * }
 * </pre>
 * 
 */
public class FindCandidatesQueryResponseMapper extends AbstractV3V2Mapper<PRPAIN201306UV02> {

	private static Message map_v3v2(PRPAIN201306UV02 rsp, HL7v2MapperConfiguration mapperConfiguration) throws MappingException {
		Message out = null;
		String version = "2.5";
		
		try {
			String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.RSP_K21";
            Class rspClass = Class.forName(rspClassName);
            // Reflection needs the RSP_K21 class to have an accessible no-argument constructor;
            // loading or instantiation failures are caught below.
            out = (Message)rspClass.newInstance();
			
    		Segment msh = (Segment) out.get("MSH");
    		Segment msa = (Segment) out.get("MSA");
    		Segment qak = (Segment) out.get("QAK");
    		Segment qpd = (Segment) out.get("QPD");
        	Segment err = (Segment) out.get("ERR");
        	
    		MSHConverter.convertMSH(msh, rsp, "RSP", "K22", "RSP_K21");
    		// Only the first acknowledgement is mapped; when there are none, MSA and ERR stay
    		// empty.
    		if(rsp.getAcknowledgement().size() > 0) {
    			MSAConverter.convertMSA(msa, rsp.getAcknowledgement().get(0));
    			ERRConverter.convertERR(err, rsp.getAcknowledgement().get(0));
    		}
    		
    		QPDConverter.convertQPD(qpd, rsp, mapperConfiguration);
    		
    		QAKConverter.convertQAK(qak, rsp);
    		
    		// A missing control act process or subject list yields a response with no
    		// QUERY_RESPONSE groups.
    		if(rsp.getControlActProcess() != null && rsp.getControlActProcess().getSubject() != null) {
    			// The array serves only to fix the loop count at the number of subjects.
    			Structure[] queryResponses = new Structure[rsp.getControlActProcess().getSubject().size()];
    			for(int i=0; i<queryResponses.length; i++) {
	        		// Index i selects both the patient and, below, the QUERY_RESPONSE repetition,
	        		// which keeps subject order in the output. Requesting repetitions in ascending
	        		// order lets each HAPI call create the next one.
	        		PRPAMT201310UV02Patient patient = FindCandidatesResponseExtractor.extractPatient(rsp, i);
	        		
	        		// QUERY_RESPONSE group for this subject
                	Group queryResponse = (Group) out.get("QUERY_RESPONSE", i);
                	// class PID (patient identification)
                	Segment pid = (Segment) queryResponse.get("PID"); 
                	// class PD1 (patient additional demographic)
                	Segment pd1 = (Segment) queryResponse.get("PD1");
                	
                	// class QRI (query response instance)
                	Segment qri = (Segment) queryResponse.get("QRI");
                	
                	
            		PIDConverter.convertPID(pid, patient, mapperConfiguration);
            		PD1Converter.convertPD1(pd1, patient);
            		QRIConverter.convertQRI(qri, patient);
            		// NK1 receives the whole group rather than one segment, so the converter
            		// obtains the NK1 segments itself.
            		NK1Converter.convertNK1(queryResponse, patient, mapperConfiguration);
    			}
    		}
    		
        	return out;
		} catch(HL7Exception e) {
			// Checked HAPI and reflection failures are rethrown as MappingException with the
			// cause's own stack trace.
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (ClassNotFoundException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (InstantiationException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		} catch (IllegalAccessException e) {
			MappingException e1 = new MappingException(e.getMessage(), e);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
    }

	/**
	 * Delegates to the static worker with the configuration held by the base class.
	 */
	@Override
	public Message map_v3v2(PRPAIN201306UV02 msg) throws MappingException {
		return map_v3v2(msg, getMapperConfiguration());
	}
}
