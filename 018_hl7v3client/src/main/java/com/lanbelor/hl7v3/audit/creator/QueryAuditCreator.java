/*
 * Builds one Query audit on each call of getAudits. The event is a DCM Query with action E and the
 * transaction as event type, then come the source and destination from transaction(), each patient
 * id as a participant object, and the query last. The query XML is serialized and Base64-encoded
 * once, in the constructor, so a request that cannot be marshalled fails at construction rather
 * than when auditing.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.dicomsupp95.Audit;
import com.lanbelor.hl7v3.messages.IHEActor;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.ws.soap.MessageInfo;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The Query audit of an HL7 v3 query transaction: the patients concerned and the query
 * (queryByParameter of the request, in Base64, identified by its query id).
 */
abstract class QueryAuditCreator extends AuditMessageCreator {

	private final String typeCode;
	private final String typeName;
	private final String queryId;
	private final String query;
	private final List<II> patientIds;

	QueryAuditCreator(String auditSourceId, boolean client, IHEActor actor, MessageInfo info, String typeCode,
			String typeName, Message request, II queryId, List<II> patientIds) throws Exception {
		super(auditSourceId, client, actor, info);
		this.typeCode = typeCode;
		this.typeName = typeName;
		// Kept as root^extension, so root 1.2.3 with extension 42 gives 1.2.3^42; without a query
		// id, the query object has a null id.
		this.queryId = queryId == null ? null : id(queryId);
		this.query = base64(queryByParameter(request));
		this.patientIds = patientIds;
	}

	@Override
	public List<Audit> getAudits(long millis) {
		AuditBuilder audit = new AuditBuilder(millis, "110112", "Query", "E", typeCode, IHE_TRANSACTIONS, typeName)
				.transaction();
		for (II id : patientIds) {
			audit.patient(id, null);
		}
		audit.query(queryId, typeCode, typeName, query);
		return Collections.singletonList(audit);
	}

	/** The queryByParameter element of the request as XML. */
	static String queryByParameter(Message request) throws Exception {
		StringWriter out = new StringWriter();
		// Takes the first queryByParameter in the HL7 v3 namespace and writes it without an XML
		// declaration.
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(MessageMarshaller.toDocument(request)
				.getElementsByTagNameNS("urn:hl7-org:v3", "queryByParameter").item(0)), new StreamResult(out));
		return out.toString();
	}
}
