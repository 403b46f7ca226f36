/*
 * Stand-in for the NHS Spine Mini Services PDS SOAP service (a server, not part of this project): answers
 * the three ITK requests (getPatientDetailsByNHSNumber, getNHSNumber, verifyNHSNumber) on 127.0.0.1 from
 * the patients it holds. Requests are read and responses written with the served itk-payloads library;
 * the response root goes unprefixed into itk:payload. No match gives DEMOG-0001, several DEMOG-0007.
 */
package standin.pds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Enumerations.AdministrativeGender;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.StringType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.nhs.interoperability.payloads.DateValue;
import uk.nhs.interoperability.payloads.commontypes.OrgID;
import uk.nhs.interoperability.payloads.commontypes.OrgName;
import uk.nhs.interoperability.payloads.commontypes.PatientID;
import uk.nhs.interoperability.payloads.commontypes.PersonName;
import uk.nhs.interoperability.payloads.commontypes.SMSPAddress;
import uk.nhs.interoperability.payloads.commontypes.SMSPPersonName;
import uk.nhs.interoperability.payloads.commontypes.Telecom;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetNHSNumberRequest;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetNHSNumberResponse;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetPatientDetailsByNHSNumberRequest;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.GetPatientDetailsResponse;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.VerifyNHSNumberRequest;
import uk.nhs.interoperability.payloads.pdsminiservicesv1_1.VerifyNHSNumberResponse;
import uk.nhs.interoperability.payloads.vocabularies.generated.PDSMiniServiceResponseCode;
import uk.nhs.interoperability.payloads.vocabularies.generated.Sex;

public class PdsSoapStandIn {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	static final String ITK_NS = "urn:nhs-itk:ns:201005";

	private final HttpServer server;
	private final PdsPatients patients;

	public PdsSoapStandIn(int port, PdsPatients patients) throws IOException {
		this.patients = patients;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/smsp/pds", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/smsp/pds";
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String rsp;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document rq = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			NodeList payloads = rq.getElementsByTagNameNS(ITK_NS, "payload");
			Element request = payloads.getLength() > 0 ? firstElement(payloads.item(0)) : null;
			if (request == null) {
				throw new IllegalArgumentException("no itk:payload in the request");
			}
			String xml = toString(request);
			String payload;
			// Requests are routed by the payload's root element alone; nothing in the SOAP header
			// is checked here, including wsa:Action and the WS-Security header that the Spine
			// service requires.
			switch (request.getLocalName()) {
			case "getPatientDetailsByNHSNumberRequest-v1-0":
				payload = getPatientDetails(xml);
				break;
			case "getNHSNumberRequest-v1-0":
				payload = getNhsNumber(xml);
				break;
			case "verifyNHSNumberRequest-v1-0":
				payload = verifyNhsNumber(xml);
				break;
			default:
				throw new IllegalArgumentException("unsupported request " + request.getLocalName());
			}
			NodeList ids = rq.getElementsByTagNameNS(WSA_NS, "MessageID");
			rsp = envelope(ids.getLength() > 0 ? ids.item(0).getTextContent() : null, payload);
		} catch (Exception e) {
			status = 500;
			rsp = "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
		}
		byte[] body = rsp.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private String getPatientDetails(String xml) {
		GetPatientDetailsByNHSNumberRequest rq = new GetPatientDetailsByNHSNumberRequest();
		rq.parse(xml);
		List<Patient> found = patients.byNhs(rq.getNHSNumber()).stream()
				.filter(p -> rq.getDateOfBirth() == null || rq.getDateOfBirth().asString().equals(PdsPatients.dob(p)))
				.filter(p -> nameMatches(p, rq.getName()))
				.collect(Collectors.toList());
		GetPatientDetailsResponse rsp = new GetPatientDetailsResponse();
		rsp.setMessageID(UUID.randomUUID().toString().toUpperCase());
		if (found.size() != 1) {
			// itk-payloads always writes the subject's fixed typeCode; PDS leaves the subject out
			return unprefixed(rsp.setResponseCode(PDSMiniServiceResponseCode._NoMatch).serialise()).replaceAll("\\s*<subject typeCode=\"SBJ\"/>", "");
		}
		Patient p = found.get(0);
		rsp.setResponseCode(PDSMiniServiceResponseCode._Success);
		rsp.addNHSNumber(new PatientID().setPatientID(PdsPatients.nhs(p)).setPatientIDType("NHS"));
		HumanName n = PdsPatients.name(p);
		PersonName name = new PersonName().setFamilyName(n.getFamily()).setNameType("L");
		n.getGiven().forEach(g -> name.addGivenName(g.getValue()));
		if (n.hasPrefix()) {
			name.setTitle(n.getPrefix().get(0).getValue());
		}
		rsp.setPatientName(name);
		for (Address a : p.getAddress()) {
			rsp.addAddress(address(a).setAddressUse(a.getUse() == Address.AddressUse.WORK ? "WP" : "H"));
		}
		for (ContactPoint cp : p.getTelecom()) {
			String scheme = cp.getSystem() == ContactPoint.ContactPointSystem.EMAIL ? "mailto:" : cp.getSystem() == ContactPoint.ContactPointSystem.FAX ? "fax:" : "tel:";
			String use = cp.getUse() == ContactPoint.ContactPointUse.MOBILE ? "MC" : cp.getUse() == ContactPoint.ContactPointUse.WORK ? "WP" : "HP";
			rsp.addTelephoneNumber(new Telecom(scheme + cp.getValue(), use));
		}
		rsp.setGender(p.getGender() == AdministrativeGender.MALE ? Sex._Male : p.getGender() == AdministrativeGender.FEMALE ? Sex._Female : Sex._Notknown);
		if (p.getBirthDate() != null) {
			rsp.setDateOfBirth(new DateValue(PdsPatients.dob(p)));
		}
		if (p.hasDeceasedDateTimeType()) {
			rsp.setDateOfDeath(new DateValue(PdsPatients.hl7Date(p.getDeceasedDateTimeType().getValue())));
		}
		if (p.hasGeneralPractitioner()) {
			Reference gp = p.getGeneralPractitionerFirstRep();
			rsp.setGPOrganisationID(new OrgID().setID(gp.getIdentifier().getValue()).setType("2.16.840.1.113883.2.1.3.2.4.19.1"));
			rsp.setGPPracticeName(new OrgName(gp.getDisplay()));
		}
		// itk-payloads writes the death date as text; HL7 wants it in @value
		return unprefixed(rsp.serialise()).replaceAll("<deceasedTime>([^<]*)</deceasedTime>", "<deceasedTime value=\"$1\"/>");
	}

	private String getNhsNumber(String xml) {
		GetNHSNumberRequest rq = new GetNHSNumberRequest();
		rq.parse(xml);
		String dob = rq.getDateOfBirth() == null ? null : rq.getDateOfBirth().asString();
		String gender = rq.getGender() == null ? null : rq.getGender().getCode();
		List<Patient> found = patients.all().stream()
				.filter(p -> dob != null && dob.equals(PdsPatients.dob(p)))
				.filter(p -> gender == null || gender.equals(sexCode(p.getGender())))
				.filter(p -> nameMatches(p, rq.getName()))
				.filter(p -> rq.getPostcode() == null || p.getAddress().stream().anyMatch(a -> rq.getPostcode().trim().equalsIgnoreCase(a.getPostalCode())))
				.collect(Collectors.toList());
		GetNHSNumberResponse rsp = new GetNHSNumberResponse();
		rsp.setMessageID(UUID.randomUUID().toString().toUpperCase());
		if (found.size() == 1) {
			rsp.setResponseCode(PDSMiniServiceResponseCode._Success).setNHSNumber(PdsPatients.nhs(found.get(0)));
		} else {
			rsp.setResponseCode(found.isEmpty() ? PDSMiniServiceResponseCode._NoMatch : PDSMiniServiceResponseCode._Multiplematchesfound);
		}
		return unprefixed(rsp.serialise());
	}

	private String verifyNhsNumber(String xml) {
		VerifyNHSNumberRequest rq = new VerifyNHSNumberRequest();
		rq.parse(xml);
		boolean valid = patients.byNhs(rq.getNHSNumber()).stream()
				.anyMatch(p -> rq.getDateOfBirth() != null && rq.getDateOfBirth().asString().equals(PdsPatients.dob(p)) && nameMatches(p, rq.getName()));
		VerifyNHSNumberResponse rsp = new VerifyNHSNumberResponse();
		rsp.setMessageID(UUID.randomUUID().toString().toUpperCase());
		if (valid) {
			rsp.setResponseCode(PDSMiniServiceResponseCode._Success).setValidIdentifier("true").setNHSNumber(rq.getNHSNumber());
		} else {
			rsp.setResponseCode(PDSMiniServiceResponseCode._NoMatch);
		}
		return unprefixed(rsp.serialise());
	}

	private static boolean nameMatches(Patient p, SMSPPersonName name) {
		if (name == null) {
			return true;
		}
		HumanName n = PdsPatients.name(p);
		return PdsPatients.matches(name.getFamilyName(), List.of(String.valueOf(n.getFamily())))
				&& PdsPatients.matches(name.getGivenName(), n.getGiven().stream().map(StringType::getValue).collect(Collectors.toList()));
	}

	private static String sexCode(AdministrativeGender g) {
		return g == AdministrativeGender.MALE ? Sex._Male.code : g == AdministrativeGender.FEMALE ? Sex._Female.code : Sex._Notknown.code;
	}

	private static SMSPAddress address(Address a) {
		SMSPAddress addr = new SMSPAddress().setPostcode(a.getPostalCode());
		a.getLine().forEach(l -> addr.addAddressLine(l.getValue()));
		return addr;
	}

	/** PDS answers with the response root in the default namespace, without a prefix. */
	private static String unprefixed(String xml) {
		return xml.replace("<x:", "<").replace("</x:", "</");
	}

	private static String envelope(String relatesTo, String payload) {
		return "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:wsa=\"" + WSA_NS + "\" xmlns:itk=\"" + ITK_NS + "\">"
				+ "<soap:Header><wsa:MessageID>uuid:" + UUID.randomUUID().toString().toUpperCase() + "</wsa:MessageID>"
				+ (relatesTo != null ? "<wsa:RelatesTo>" + relatesTo + "</wsa:RelatesTo>" : "")
				+ "<wsa:Action>urn:nhs-itk:services:201005:SendSMSPResponse-v1-0</wsa:Action></soap:Header>"
				+ "<soap:Body><itk:DistributionEnvelope><itk:header service=\"urn:nhs-itk:services:201005:SendSMSPResponse-v1-0\""
				+ " trackingid=\"" + UUID.randomUUID().toString().toUpperCase() + "\"/>"
				+ "<itk:payloads count=\"1\"><itk:payload id=\"uuid_" + UUID.randomUUID().toString().toUpperCase() + "\">"
				+ payload.replaceFirst("^<\\?xml[^>]*\\?>", "").trim()
				+ "</itk:payload></itk:payloads></itk:DistributionEnvelope></soap:Body></soap:Envelope>";
	}

	private static Element firstElement(Node parent) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) c;
			}
		}
		return null;
	}

	private static String toString(Node node) throws Exception {
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}
}
