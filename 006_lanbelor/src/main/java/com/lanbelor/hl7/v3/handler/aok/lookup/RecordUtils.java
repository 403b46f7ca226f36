/*
 * Converts between the flat InsureeRecord used by the lookup table and HL7 V3 types. It builds a
 * record from a delimited line or from PDQ query parameters, compares two records using a list of
 * field extractors, and turns a record back into a patient for a find-candidates response. A
 * record built by createRecord from a query can be compared with stored records through equals,
 * and a match can be rendered with createPatient.
 */
package com.lanbelor.hl7.v3.handler.aok.lookup;

import com.lanbelor.generalpurpose.utils.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;

import java.util.List;
import java.util.function.Function;

public class RecordUtils 
{
	public static InsureeRecord toRecord(String line, String separator)
	{
		InsureeRecord ret = null;
		// split takes a regular expression, so a separator such as "|" must be escaped. Fields are
		// family, given, birth time, KVNR, so "Doe;Jane;19800101;X1" gives KVNR X1, and lines with
		// fewer than four fields return null.
		final String p[] = line.split(separator);
		if(p.length>3)
		{
			ret = new InsureeRecord(p[3], p[0], p[1], p[2]);
		}		
		return ret;
	}

	/**
	 * Returns true only when every criterion yields non-null values on both records that are equal
	 * ignoring case. Null records, a null or empty criteria list, or any null value give false,
	 * and the loop stops at the first mismatch.
	 */
	public static boolean equals(InsureeRecord record, InsureeRecord other, List<Function<InsureeRecord, String>> criteria)
	{
		boolean ret = false;
		if(record!=null && other!=null && criteria!=null && criteria.size()>0)
		{	
			ret = true;
			String value1, value2;
			for(int i = 0; i < criteria.size() && ret; i++)
			{
				final Function<InsureeRecord, String> f = criteria.get(i);
				value1 = f.apply(record);
				value2 = f.apply(other);
				ret = ret && value1!=null && value2!=null && value1.equalsIgnoreCase(value2);
			}
		}
		return ret;
	}
	
	public static InsureeRecord createRecord(PRPAMT201306UV02ParameterList p, String kvnrDomain)
	{
		InsureeRecord ret = null;
		if(p!=null && kvnrDomain!=null)
		{
			String kvnr = null;
			String lastName = null;
			String firstName = null;
			String birthTime = null;
			
			// Takes the extension of an identifier whose root equals kvnrDomain; identifiers from
			// other domains are ignored, and with none matching, kvnr stays null.
			if(p.getLivingSubjectId()!=null)
				kvnr = p.getLivingSubjectId().stream()
								 .flatMap(x -> x.getValue().stream())
								 .filter(x -> kvnrDomain.equals(x.getRoot()))
								 .findAny()
								 .map(II::getExtension)
								 .orElse(null);
			if(p.getLivingSubjectName()!=null)
			{
				// Family and given names are each taken from any name part found, independently,
				// so they may come from different names when several are supplied.
				lastName = p.getLivingSubjectName().stream()
								 .flatMap(x -> x.getValue().stream())
								 .map(EntityNameHolder::new)
								 .flatMap(x -> x.getFamily().stream())
								 .findAny()
								 .map(EntityNamePart::getValue)
								 .orElse(null);
				firstName = p.getLivingSubjectName().stream()
								 .flatMap(x -> x.getValue().stream())
								 .map(EntityNameHolder::new)
								 .flatMap(x -> x.getGiven().stream())
								 .findAny()
								 .map(EntityNamePart::getValue)
								 .orElse(null);
			}
			
			
			if(p.getLivingSubjectBirthTime()!=null)
				birthTime = p.getLivingSubjectBirthTime().stream()
				.flatMap(x -> x.getValue().stream())
				.findAny()
				.map(x -> x.getValue())
				.orElse(null);
			
			// Any parameter absent from the query stays null in the record; the result is null
			// only when p or kvnrDomain is null.
			ret = new InsureeRecord(kvnr, 
									lastName, 
									firstName, 
									birthTime);
		}
		
		return ret;
	}
	
	public static PRPAMT201310UV02Patient createPatient(InsureeRecord record, String kvnrDomain) throws DataTypeException
	{
		PRPAMT201310UV02Patient ret = null;
		
		if(record!=null && kvnrDomain!=null)
		{
			final FindCandidatesResponsePatientCreator creator = new FindCandidatesResponsePatientCreator();
			
			creator.addPersonName(record.getFamilyName(), record.getGivenName(), null, null);
			// The KVNR becomes a patient id with kvnrDomain as its root, the same pairing
			// createRecord reads.
			creator.addPatientId(record.getKvnr(), kvnrDomain, null);
			creator.setPersonBirthTime(record.getBirthTime());
			
			ret = creator.getPatient();
		}				
		
		return ret;
	}
}
