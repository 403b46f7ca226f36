/*
 * Stand-in for the PIX manager / PDQ supplier (and, with a homeCommunityId, an XCPD responding
 * gateway) that the HL7 v3 clients talk to. It lives in the client library's module because it is
 * built with the HL7 v3 model of 019, which stubs cannot see. On http://127.0.0.1:PORT/ (any path)
 * it takes SOAP 1.1/1.2 requests:
 * - PIX feeds PRPA_IN201301UV02 (add), PRPA_IN201302UV02 (revise: the stored patient sharing an id
 *   is replaced by the sent one; none: AE) and PRPA_IN201304UV02 (merge: the patients holding the
 *   prior or surviving ids are replaced by the surviving one), answered with MCCI_IN000002UV01;
 * - PDQ (and XCPD) queries PRPA_IN201305UV02, answered with PRPA_IN201306UV02 holding the stored
 *   patients that match every given id, name part, birth time (prefix) and gender; with a
 *   homeCommunityId each one under it as custodian;
 * - PIX queries PRPA_IN201309UV02, answered with PRPA_IN201310UV02 holding the other ids of the
 *   patient with the given id (only those of the asked data sources, if any).
 * Start: PixPdqStandIn <port> [homeCommunityId]
 */
package com.lanbelor.standin;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.creators.AbstractMessageCreator;
import com.lanbelor.hl7v3.messages.creators.AcknowledgementCreator;
import com.lanbelor.hl7v3.messages.creators.CrossGatewayPatientResponseCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.creators.GetIdentifiersResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.GetIdentifiersResponsePatientCreator;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.util.MarshallingUtils;
import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.ENXP;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.IVLTS;
import com.lanbelor.hl7v3.ws.common.MFMIMT700701UV01ReplacementOf;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectAdministrativeGender;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectBirthTime;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectId;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02LivingSubjectName;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02ParameterList;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02DataSource;
import com.lanbelor.hl7v3.ws.common.PRPAMT201307UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.holders.AcknowledgementDetailHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.Person;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

public class PixPdqStandIn implements AutoCloseable {
	private final HttpServer server;
	private final String homeCommunityId;
	private final List<PRPAMT201310UV02Patient> patients = new ArrayList<>();

	/** Serves on 127.0.0.1:port (0: a free port); homeCommunityId may be null. */
	public PixPdqStandIn(int port, String homeCommunityId) throws IOException {
		this.homeCommunityId = homeCommunityId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			SusiSoapTransactionData rq = new SusiSoapTransactionData(ex.getRequestBody().readAllBytes(),
					ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("SOAPAction"));
			Message rsp = answer(MessageUnmarshaller.unmarshall(rq.soapRqBodyRootElem()));
			boolean v12 = rq.soapVersion() == SusiHttpSoapVersion.SOAP1_2;
			String rspName = rsp.getInteractionId().getExtension();
			SOAPMessage soap = new SoapMessageCreator(null).createSoap(new SoapParameter(new SoapEndpoint(SoapMessageCreator.WSA + "/anonymous",
					v12 ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL), "urn:hl7-org:v3:" + rspName, null, null, null,
					rq.soapRqMsgID()), MessageMarshaller.toDocument(rsp));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soap.writeTo(out);
			reply(ex, 200, v12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", out.toByteArray());
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private synchronized Message answer(Message rq) throws Exception {
		if (rq instanceof PRPAIN201305UV02) {
			return findCandidates((PRPAIN201305UV02) rq);
		}
		if (rq instanceof PRPAIN201309UV02) {
			return getIdentifiers((PRPAIN201309UV02) rq);
		}
		Patient patient = PatientExtractor.extractPatient(rq);
		if (patient == null || !(rq instanceof PRPAIN201301UV02 || rq instanceof PRPAIN201302UV02 || rq instanceof PRPAIN201304UV02)) {
			return ack(rq, "no patient feed: " + rq.getClass().getSimpleName());
		}
		List<II> replaced = new ArrayList<>(patient.getId());
		if (rq instanceof PRPAIN201304UV02) {
			for (MFMIMT700701UV01ReplacementOf r : ((PRPAIN201304UV02) rq).getControlActProcess().getSubject().get(0).getRegistrationEvent().getReplacementOf()) {
				replaced.addAll(r.getPriorRegistration().getSubject1().getValue().getPriorRegisteredRole().getId());
			}
		}
		List<PRPAMT201310UV02Patient> known = patients.stream().filter(p -> replaced.stream().anyMatch(id -> holds(p, id))).collect(Collectors.toList());
		if (known.isEmpty() && rq instanceof PRPAIN201302UV02) {
			return ack(rq, "unknown patient " + ids(patient.getId()));
		}
		patients.removeAll(known);
		patients.add(MarshallingUtils.convert(patient, MarshallerProvider.getPixManagerMarshaller(), MarshallerProvider.getPdqSupplierUnmarshaller(),
				PRPAMT201310UV02Patient.class));
		return ack(rq, null);
	}

	/** MCCI_IN000002UV01: AA, or AE with the error text. */
	private static Message ack(Message rq, String error) {
		AcknowledgementCreator creator = new AcknowledgementCreator();
		answering(creator, rq);
		creator.addAcknowledgement(rq.getId(), error == null ? AcknowledgementType.AA : AcknowledgementType.AE, error == null ? null
				: Collections.singletonList(new AcknowledgementDetailHolder(null, AcknowledgementDetailType.E, null, error)));
		return creator.getMessage();
	}

	private static void answering(AbstractMessageCreator<?> creator, Message rq) {
		creator.setSender(MessageExtractor.extractReceiverID(rq), MessageExtractor.extractReceiverOrganizationID(rq));
		creator.addReceiver(MessageExtractor.extractSenderID(rq), MessageExtractor.extractSenderOrganizationID(rq));
	}

	private Message findCandidates(PRPAIN201305UV02 rq) {
		PRPAMT201306UV02QueryByParameter query = rq.getControlActProcess().getQueryByParameter().getValue();
		PRPAMT201306UV02ParameterList params = query.getParameterList();
		List<PRPAMT201310UV02Patient> found = patients.stream().filter(p -> matches(p, params)).collect(Collectors.toList());
		CrossGatewayPatientResponseCreator creator = new CrossGatewayPatientResponseCreator();
		answering(creator, rq);
		creator.addAcknowledgement(rq.getId(), AcknowledgementType.AA, null);
		creator.setQueryAck(CodeCreator.createCode(found.isEmpty() ? "NF" : "OK", CS.class), query.getQueryId(), 0, 0, 0);
		creator.setqueryByParameter(query);
		for (PRPAMT201310UV02Patient p : found) {
			if (homeCommunityId != null) {
				creator.addPatient(p, homeCommunityId);
			} else {
				creator.addPatient(p);
			}
		}
		return creator.getMessage(true);
	}

	private static boolean matches(PRPAMT201310UV02Patient p, PRPAMT201306UV02ParameterList params) {
		if (params == null) {
			return true;
		}
		for (PRPAMT201306UV02LivingSubjectId param : params.getLivingSubjectId()) {
			if (!param.getValue().stream().allMatch(id -> holds(p, id))) {
				return false;
			}
		}
		Person person = p.getPatientPerson() == null ? null : p.getPatientPerson().getValue();
		for (PRPAMT201306UV02LivingSubjectName param : params.getLivingSubjectName()) {
			for (EN name : param.getValue()) {
				for (Serializable part : name.getContent()) {
					if (part instanceof JAXBElement && !hasNamePart(person, (JAXBElement<?>) part)) {
						return false;
					}
				}
			}
		}
		for (PRPAMT201306UV02LivingSubjectBirthTime param : params.getLivingSubjectBirthTime()) {
			for (IVLTS t : param.getValue()) {
				if (t.getValue() != null && (person == null || person.getBirthTime() == null || person.getBirthTime().getValue() == null
						|| !person.getBirthTime().getValue().startsWith(t.getValue()))) {
					return false;
				}
			}
		}
		for (PRPAMT201306UV02LivingSubjectAdministrativeGender param : params.getLivingSubjectAdministrativeGender()) {
			for (CE g : param.getValue()) {
				CE own = person == null ? null : person.getAdministrativeGenderCode();
				if (own == null || !g.getCode().equalsIgnoreCase(own.getCode())) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean hasNamePart(Person person, JAXBElement<?> part) {
		String kind = part.getName().getLocalPart();
		String value = ((ENXP) part.getValue()).getValue();
		if (person == null) {
			return false;
		}
		for (PN name : person.getName()) {
			for (Serializable own : name.getContent()) {
				if (own instanceof JAXBElement && kind.equals(((JAXBElement<?>) own).getName().getLocalPart())
						&& value.trim().equalsIgnoreCase(String.valueOf(((ENXP) ((JAXBElement<?>) own).getValue()).getValue()).trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private Message getIdentifiers(PRPAIN201309UV02 rq) {
		PRPAMT201307UV02QueryByParameter query = rq.getControlActProcess().getQueryByParameter().getValue();
		II asked = query.getParameterList().getPatientIdentifier().get(0).getValue().get(0);
		List<String> sources = new ArrayList<>();
		for (PRPAMT201307UV02DataSource ds : query.getParameterList().getDataSource()) {
			ds.getValue().forEach(d -> sources.add(d.getRoot()));
		}
		PRPAMT201310UV02Patient found = patients.stream().filter(p -> holds(p, asked)).findFirst().orElse(null);
		GetIdentifiersResponseCreator creator = new GetIdentifiersResponseCreator();
		answering(creator, rq);
		creator.addAcknowledgement(rq.getId(), AcknowledgementType.AA, null);
		creator.setQueryAck(CodeCreator.createCode(found == null ? "NF" : "OK", CS.class), query.getQueryId(), found == null ? 0 : 1, found == null ? 0 : 1, 0);
		creator.setQueryByParameter(query);
		if (found != null) {
			GetIdentifiersResponsePatientCreator patient = new GetIdentifiersResponsePatientCreator();
			PatientExtractor.extractGroupedIDs(found).stream().filter(id -> !same(id, asked) && (sources.isEmpty() || sources.contains(id.getRoot())))
					.forEach(patient::addPatientId);
			creator.setPatient(patient.getPatient());
		}
		return creator.getMessage();
	}

	private static boolean holds(PRPAMT201310UV02Patient p, II id) {
		return PatientExtractor.extractGroupedIDs(p).stream().anyMatch(own -> same(own, id));
	}

	private static boolean same(II a, II b) {
		return a.getRoot() != null && a.getRoot().equals(b.getRoot()) && (b.getExtension() == null || b.getExtension().equals(a.getExtension()));
	}

	private static String ids(List<II> ids) {
		return ids.stream().map(id -> id.getExtension() + "^^^&" + id.getRoot() + "&ISO").collect(Collectors.joining(","));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: PixPdqStandIn <port> [homeCommunityId]");
			System.exit(2);
		}
		PixPdqStandIn s = new PixPdqStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("PIX/PDQ stand-in on http://127.0.0.1:" + s.port() + "/");
	}
}
