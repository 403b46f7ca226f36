package com.lanbelor.audit.client.restfulatna;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.resource.AuditEvent;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.gclient.IQuery;

import com.lanbelor.atna.restful.dstu2.SecurityEventToAuditMapper;
import com.lanbelor.audit.AuditException;
import com.lanbelor.audit.client.AuditTrail;
import com.lanbelor.audit.transition.AuditMessageType;
import com.lanbelor.restfulatna.client.configuration.cs.RESTFulATNAClientConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.hl7.fhir.instance.model.api.IBaseBundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the methods to get audits from a TLS REST service facade for the
 * ATNA SOAP service. Basic usage:
 * <p>
 * RESTFulATNAClient client = RESTFulATNAClient.getInstance();
 * client.query(dateFrom, dateTo,patientId);
 * </p>
 */
public class RESTFulATNAClient {

	/**
	 * The instance of this object (class).
	 */
	private static volatile RESTFulATNAClient instance;
	/**
	 * The unmarshaller variable (HAPI FHIR )
	 */
	private static volatile FhirContext ctx;

	/**
	 *
	 * Configuration object. You shall assure not to reload the configuration
	 * here.
	 */

	private static RESTFulATNAClientConfiguration conf;

	/**
	 * The Constructor private for forcing the Singleton-behavior of the client.
	 */
	private RESTFulATNAClient() {
		// Loads the shared configuration first, because setContext reads the DSTU version from it.
		super();
		conf = RESTFulATNAClientConfiguration.getInstance();
		setContext();
	}

	/**
	 * Set the FhirContext.
	 * 
	 * FhirContext means HAPI FHIR specific context.
	 */
	private synchronized void setContext() {
		// Only DSTU version 2 is accepted. Any other value throws from the constructor, so
		// getInstance leaves instance null and the next call tries again.
		if (conf.getDstuVersion() == 2) {
			ctx = FhirContext.forDstu2();
		} else {
			throw new IllegalArgumentException("This client only supports DSTUv2");
		}
	}

	/**
	 * Get the FhirContext.
	 * 
	 * FhirContext means HAPI FHIR specific context.
	 * 
	 * @return the context
	 */
	private synchronized FhirContext getContext() {
		return ctx;
	}

	/**
	 * Query a REST Facade service. See parameter description for the details
	 * regarding these audits are filtered.
	 * 
	 * @param dateFrom
	 *                       the starting date. Can be a day or full timestamp based
	 *                       on the configuration file.
	 * @param dateTo
	 *                       the end date. Can be a day or full timestamp based on the
	 *                       configuration file.
	 * @param patientId
	 *                       id of the patient. Can be null.
	 * @return a DSTUv2 Bundle object containing AuditEvents.
	 */
	public Bundle query(final Date dateFrom, final Date dateTo, final String patientId) {
		// Passes XML as a non-null bundle type. This skips the configured-format branch of the
		// five-argument query and leaves the encoding to the client default.
		return query(conf.getUrl().toString(), dateFrom, dateTo, patientId,
				RESTFulATNAClientConfiguration.BUNDLE_TYPE.XML);
	}

	/**
	 * 
	 * Transform AuditEvents into XML documents.
	 * 
	 * @param audits
	 *                   the FHIR bundle containing the audit events
	 * @return a list with an xml document for each audit message
	 * @throws AuditException
	 *                            in case of errors
	 */
	public List<Document> getAuditsXml(final Bundle audits) throws AuditException {
		getContext();

		final int auditSize;
		final ArrayList<Document> documents;
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Secure processing is set before anything is parsed. If the parser rejects the
			// feature, the whole conversion fails instead of running without it.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (final ParserConfigurationException e1) {
			throw new AuditException("Wrong parser configuration for audit processing, " + e1.getMessage(), e1);
		}
		dbf.setNamespaceAware(true);
		// An empty bundle yields an empty list.
		auditSize = audits.getEntry().size();
		documents = new ArrayList<Document>(auditSize);

		AuditMessageType auditMessage;

		for (int i = 0; i < auditSize; i++) {
			final Bundle.Entry entry = audits.getEntry().get(i);
			final SecurityEventToAuditMapper seam = new SecurityEventToAuditMapper();

			// Each entry gets its own mapper. Every resource must be an AuditEvent, otherwise the
			// cast throws ClassCastException.
			auditMessage = seam.map((AuditEvent) entry.getResource());
			final Element auditElement = auditMessage.getDOM();
			// The list holds the owning Document of each mapped element, one per entry, in bundle
			// order.
			documents.add(auditElement.getOwnerDocument());
		}
		return documents;
	}

	/**
	 * Query a REST Facade service. See parameter description for the details
	 * regarding these audits are filtered.
	 * 
	 * @param serverBase
	 *                       the server to query, in full URL/URI form, e.g.
	 *                       https://audit.example/path/to/services/
	 * @param dateFrom
	 *                       the starting date. Can be a day or full timestamp based
	 *                       on the configuration file.
	 * @param dateTo
	 *                       the end date. Can be a day or full timestamp based on the
	 *                       configuration file.
	 * @param patientId
	 *                       id of the patient. Can be null.
	 * @param bundleType
	 *                       if null, the format configured is requested; otherwise
	 *                       the client default format is used.
	 * @return a DSTUv2 Bundle object containing AuditEvents.
	 */
	public Bundle query(final String serverBase, final Date dateFrom, final Date dateTo, final String patientId,
			final RESTFulATNAClientConfiguration.BUNDLE_TYPE bundleType) {
		final FhirContext myCtx = getContext();

		// Timeouts are set on the context's client factory. They apply to every client later
		// created from this shared context, not only to this query.
		myCtx.getRestfulClientFactory().setConnectTimeout(conf.getConnectionTimeout());
		myCtx.getRestfulClientFactory().setSocketTimeout(conf.getSocketTimeout());

		final IGenericClient client = ctx.newRestfulGenericClient(serverBase);

		IQuery<IBaseBundle> search;

		search = client.search().forResource(AuditEvent.class);
		// temporal filter, by day or by second depending on the configuration
		if (conf.getDateFromFormat().equals(RESTFulATNAClientConfiguration.DATE_FORMAT.DAY)) {
			// The lower bound is sent at day or second precision, depending on the configured
			// from-date format.
			search = search.where(AuditEvent.DATE.afterOrEquals().day(dateFrom));
		} else {
			search = search.where(AuditEvent.DATE.afterOrEquals().second(dateFrom));
		}
		if (conf.getDateToFormat().equals(RESTFulATNAClientConfiguration.DATE_FORMAT.DAY) && dateTo != null) {
			search = search.and(AuditEvent.DATE.beforeOrEquals().day(dateTo));
		} else {
			search = search.and(AuditEvent.DATE.beforeOrEquals().second(dateTo));
		}

		// A null patient id leaves the search unfiltered by patient.
		if (patientId != null) {
			final IdDt pid = new IdDt();
			pid.setValue(patientId);
			search = search.and(AuditEvent.PATIENT.hasId(pid));
		}
		// Only a null bundle type applies the configured JSON or XML encoding. Any non-null value
		// sends no explicit encoding.
		if (bundleType == null) {
			if (conf.getBundleType().equals(RESTFulATNAClientConfiguration.BUNDLE_TYPE.JSON)) {
				search = search.encodedJson();
			} else {
				search = search.encodedXml();
			}
		}
		return search.returnBundle(Bundle.class).execute();
	}

	/**
	 * creates a single instance of this class if it was never instantiated before.
	 * 
	 * @return an instance of this class
	 */
	public static RESTFulATNAClient getInstance() {
		// The volatile field lets this unsynchronised first check see only a fully constructed
		// instance. The second check inside the lock stops two threads from both constructing one.
		if (instance == null) {
			synchronized (AuditTrail.class) {
				// implementation of the double-checked locking pattern for making
				// the Singleton
				// thread-safe and still performant.
				if (instance == null) {
					instance = new RESTFulATNAClient();
				}
			}
		}
		return instance;
	}
}
