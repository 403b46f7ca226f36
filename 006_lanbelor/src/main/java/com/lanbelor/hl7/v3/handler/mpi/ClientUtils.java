/*
 * Builds V3 web-service clients from configured resources and hooks into their SOAP logging so
 * that each logged message adds its message ids and patient ids to the transaction log. Every
 * createClient overload first creates the consumer and then calls setClientLogging. The consumer
 * that setClientLogging installs runs indexIds, which passes the patient ids on to
 * indexPatientIds. process decides separately whether an MPIIntegrationException is rethrown,
 * turned into an MPIBlockingException, or only logged.
 */
package com.lanbelor.hl7.v3.handler.mpi;

import com.lanbelor.exception.SException;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.datatype.transformer.IITransformer;
import com.lanbelor.hl7v3.extractor.SoapExtractor;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.susi.hl7.client.V3ClientResource;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.log.obj.STLTag;
import com.lanbelor.translog.log.obj.StringValue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class ClientUtils
{
	/**
	 * Overloads without a mapping pass null, so every patient id gets a null type. Overloads
	 * without a logging context use the resource's display name.
	 */
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, SusiSoapTransactionInstance trans) throws SException
	{
		T client = resource.createConsumer(trans, clazz);
		setClientLogging(client, trans.stl(), null, resource.getDisplay());
		return client;
	}
	
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, STL stl, Element[] assertions) throws SException
	{
		// The assertions reach the consumer only when the resource's attachAssertion() is true;
		// otherwise null is passed instead.
		T client = resource.createConsumer(stl, (resource.attachAssertion() ? assertions : null), clazz);
		setClientLogging(client, stl, null, resource.getDisplay());
		return client;
	}
	
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, SusiSoapTransactionInstance trans, Hashtable<String, String> domainTypeMapping) throws SException
	{
		return createClient(resource, clazz, trans, domainTypeMapping, resource.getDisplay());
	}
	
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, STL stl, Element[] assertions, Hashtable<String, String> domainTypeMapping) throws SException
	{
		return createClient(resource, clazz, stl, assertions, domainTypeMapping, resource.getDisplay());
	}
	
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, SusiSoapTransactionInstance trans, Hashtable<String, String> domainTypeMapping, String loggingContext) throws SException
	{
		T client = resource.createConsumer(trans, clazz);
		setClientLogging(client, trans.stl(), domainTypeMapping, loggingContext);
		return client;
	}
	
	public static <T extends V3Client<?,?>> T createClient(V3ClientResource<T> resource, Class<T> clazz, STL stl, Element[] assertions, Hashtable<String, String> domainTypeMapping, String loggingContext) throws SException
	{
		T client = resource.createConsumer(stl, (resource.attachAssertion() ? assertions : null), clazz);
		setClientLogging(client, stl, domainTypeMapping, loggingContext);
		return client;
	}
	
	public static void setClientLogging(V3Client<?,?> client, STL stl, Hashtable<String, String> domainTypeMapping, String loggingContext)
	{
		// With a null client or a null logger, nothing is set. The handler's own id indexing is
		// turned off and replaced by a consumer that runs indexIds on each message it is given.
		if(client != null && stl != null)
		{
			client.getSoapLoggingHandler().setLogger(stl);
			client.getSoapLoggingHandler().setLoggingContext(loggingContext);
			client.getSoapLoggingHandler().setIndexIds(false);
			client.getSoapLoggingHandler().setLoggingConsumer((x,y) -> {
				try
				{
					indexIds(stl, x, domainTypeMapping);
				}
				catch (SOAPException e)
				{
					// The SOAPException is logged and then wrapped in an unchecked exception, so
					// it leaves the logging handler as a RuntimeException.
					stl.error("An Error happened when indexing the Ids", e);
					throw new RuntimeException("Unable to index Identifiers", e);
				}
			});
		}
	}
	
	protected static void indexIds(STL stl, SOAPMessage sm, Hashtable<String, String> domainTypeMapping) throws SOAPException
	{
		List<String> messageIds = SoapExtractor.extractMessageIds(sm.getSOAPBody());
		for(String id : messageIds)
			stl.addIndexIDs(id);
		List<II> patientGroupedIds = SoapExtractor.extractPatientGroupedIds(sm.getSOAPBody());
		// A null list counts as empty. Donor ids are appended to the patient-grouped ids so that
		// both are indexed the same way.
		if(patientGroupedIds == null)
			patientGroupedIds = new ArrayList<II>();
		List<II> donorIds = SoapExtractor.extractDonorIds(sm.getSOAPBody());
		if (donorIds != null)
		{
			patientGroupedIds.addAll(donorIds);
		}
		indexPatientIds(stl, patientGroupedIds, domainTypeMapping);
	}
	
	protected static void indexPatientIds(STL stl, List<II> ids, Hashtable<String, String> domainTypeMapping)
	{
		// Example: an id with root R and the mapping {R=T} is added in CX form with type T. An
		// unmapped root, or a null mapping, gives a null type.
		if(ids != null && ids.size() > 0 && stl != null)
		{
			ids.stream().forEach(z -> 
			{
				// Null entries are skipped, and so is the DO_NOT_CHANGE_THIS_ID placeholder that
				// MPIExtractionHandler adds to updates (matched ignoring case).
				if(z != null && stl != null && !"DO_NOT_CHANGE_THIS_ID".equalsIgnoreCase(z.getExtension()))
					stl.addPatID(IITransformer.toCXFormat(z, (domainTypeMapping != null ? domainTypeMapping.get(z.getRoot()) : null)));
			});
		}
	}
	
	public static void process(MPIIntegrationException e, STL stl) throws Exception
	{
		if(e == null)
			return;
		// The exception is logged before the decision, and so is any MPIIntegrationException cause
		// together with its error code.
		stl.log(e.getInfo().getLevel(), "processing SExceptionInfoMPISync :" + e.toString());
		if(e.getCause() instanceof MPIIntegrationException)
		{
			stl.addValue(new StringValue(STLTag.TAG_ERROR_CODE, ((MPIIntegrationException)e.getCause()).getInfo().getCode()));
			stl.log(((MPIIntegrationException)e.getCause()).getInfo().getLevel(), e.getCause());
		}
		STLShouldLog errorShouldLog = new STLShouldLog(STLLevel.ERROR);
		// If a logger set to ERROR would log this level, the exception is rethrown unchanged.
		// Otherwise its error callback is suppressed and its code and the exception itself are
		// logged. A blocking one then becomes an MPIBlockingException carrying only the message,
		// and a non-blocking one is swallowed.
		if(errorShouldLog.shouldLog(e.getInfo().getLevel()))
			throw e;
		else
		{
			e.suppressErrorCallBack(true);
			stl.addValue(new StringValue(STLTag.TAG_ERROR_CODE, e.getInfo().getCode()));
			stl.log(e.getInfo().getLevel(), e);
			if(e.isBlocking())
			{
				throw new MPIBlockingException(e.getMessage());
			}
			else
				return;
		}
	}
}
