/*
 * Every test builds its v3 input by text substitution into wrapper.xml and patient.xml, so each
 * subject is the same patient template with only its id changed. Results are checked after an
 * encode-then-parse round trip, which fails if HAPI cannot read back what it wrote, under default
 * validation unless a test relaxes it. Cases cover feed events, configuration-driven field moves,
 * a v2.3.1 output, merge and link notifications, PDQ and PIX query/response pairs, a
 * v2-to-v3-to-v2 round trip and the null result for unsupported types.
 */
package com.lanbelor.hl7v3.mapping.v3v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.lanbelor.hl7v3.interfaces.configuration.mapping.StreetTag;
import com.lanbelor.hl7v3.interfaces.configuration.mapping.holder.HL7v2MapperConfigurationHolder;
import com.lanbelor.hl7v3.mapping.v3v2.pix.RecordAddedMapper;
import com.lanbelor.hl7v3.mapping.v3v2.pix.UpdateNotificationMapper;
import com.lanbelor.hl7v3.mapping.v3v2.xpid.XPIDNotificationMapper;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * Maps v3 messages (unmarshalled from test/resources/v3v2) to v2 through GenericMapper and the mappers it does
 * not register, and reads the pipe encoding back with HAPI.
 */
public class V3V2MapperTest {

	/** The wrapper with the given root element and one subject per patient id. */
	private static com.lanbelor.hl7v3.ws.interfaces.Message load(String root, String... patientIds) throws Exception {
		// Each id adds one copy of patient.xml with PATIENT_ID replaced, in order. With no ids
		// SUBJECTS becomes empty, as in the query tests.
		String subjects = "";
		for(String id: patientIds)
			subjects += resource("patient.xml").replace("PATIENT_ID", id);
		String xml = resource("wrapper.xml").replace("ROOT", root).replace("SUBJECTS", subjects);
		// The whole document is assembled as one string first, then unmarshalled once.
		return (com.lanbelor.hl7v3.ws.interfaces.Message) MarshallerProvider.getPixManagerUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)));
	}

	private static String resource(String name) throws Exception {
		// getResourceAsStream returns null for a missing resource, so a wrong name fails with a
		// NullPointerException at readAllBytes.
		try(InputStream in = V3V2MapperTest.class.getResourceAsStream("/v3v2/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Encodes the message, parses it back and returns a Terser on the parsed message. */
	private static Terser roundTrip(Message msg) throws Exception {
		return roundTrip(msg, new PipeParser());
	}

	private static Terser roundTrip(Message msg, PipeParser parser) throws Exception {
		// Encoding and parsing with the same parser forces the message through the pipe format.
		// The version check confirms that the parsed structure matches the version the mapper
		// produced.
		Message parsed = parser.parse(parser.encode(msg));
		assertEquals(msg.getVersion(), parsed.getVersion());
		return new Terser(parsed);
	}

	@Test
	public void recordAddedGivesA01WithAllSegments() throws Exception {
		// The second PID-3 repetition, PID-3(1), holds the template's second identifier next to
		// P100.
		Terser t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201301UV02", "P100")));
		assertEquals("ADT^A01^ADT_A01", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + "^" + t.get("/MSH-9-3"));
		assertEquals("SNDAPP", t.get("/MSH-3-1"));
		assertEquals("1.2.840.4", t.get("/MSH-4-2"));
		assertEquals("RCVFAC", t.get("/MSH-6-1"));
		assertEquals("MSG1", t.get("/MSH-10"));
		assertEquals("2.5", t.get("/MSH-12"));
		assertEquals("20240102", t.get("/EVN-2"));
		assertEquals("REASON", t.get("/EVN-4"));
		assertEquals("OP1", t.get("/EVN-5-1"));
		assertEquals("Operator", t.get("/EVN-5-2"));
		assertEquals("P100", t.get("/PID-3-1"));
		assertEquals("1.2.3.4", t.get("/PID-3-4-2"));
		assertEquals("7560000000001", t.get("/PID-3(1)-1"));
		assertEquals("Smith", t.get("/PID-5-1"));
		assertEquals("John", t.get("/PID-5-2"));
		assertEquals("Paul", t.get("/PID-5-3"));
		assertEquals("Dr.", t.get("/PID-5-6"));
		assertEquals("19800101", t.get("/PID-7"));
		assertEquals("M", t.get("/PID-8"));
		assertEquals("Main Street 1", t.get("/PID-11-1"));
		assertEquals("3000", t.get("/PID-11-5"));
		assertEquals("031-1234567", t.get("/PID-13-1"));
		assertEquals("john@example.org", t.get("/PID-13-4"));
		assertEquals("0317654321", t.get("/PID-14-1"));
		assertEquals("M", t.get("/PID-16"));
		assertEquals("O", t.get("/PV1-2"));
		assertEquals("Clinic", t.get("/PD1-3-1"));
		assertEquals("ORG1", t.get("/PD1-3-10"));
		assertEquals("Smith", t.get("/NK1-2-1"));
		assertEquals("Mary", t.get("/NK1-2-2"));
		assertEquals("EMC", t.get("/NK1-7"));
		assertEquals("0311111111", t.get("/NK1-5-1"));
		// IN1 sits inside the INSURANCE group of the structure, hence the group prefix in the
		// Terser path.
		assertEquals("PLAN1", t.get("/INSURANCE/IN1-2"));
		assertEquals("INS1", t.get("/INSURANCE/IN1-3"));
		assertEquals("Insurer AG", t.get("/INSURANCE/IN1-4"));
		assertEquals("GRP7", t.get("/INSURANCE/IN1-8"));
		assertEquals("HMO", t.get("/INSURANCE/IN1-15"));
		assertEquals("SELF", t.get("/INSURANCE/IN1-17"));
		assertEquals("POL123", t.get("/INSURANCE/IN1-36"));
		assertEquals("G1", t.get("/GT1-2"));
		assertEquals("Payer", t.get("/GT1-3-1"));
		assertEquals("Thun", t.get("/GT1-5-3"));
	}

	@Test
	public void v2FeedComesBackFromV3() throws Exception {
		// The message goes v2 to v3 and back again. Each path listed below must be equal in the
		// original and the result, and the path is the assertion message, so a field dropped in
		// either direction is named.
		Message v2 = new PipeParser().parse("MSH|^~\\&|APP^1.2.3.1^ISO|FAC^1.2.3.2^ISO|RAPP^1.2.3.3^ISO|RFAC^1.2.3.4^ISO|20240102030405||ADT^A01^ADT_A01|MSG1|P|2.5\r"
				+ "EVN|A01|20240102030405\r"
				+ "PID|||P1^^^HOSP&1.2.3.5&ISO||Jones^Jim^^^Mr||19700101|M|||1 Main St^^Springfield^IL^12345^USA||555-0100|555-0200||M\r"
				+ "PD1|||Clinic^^^^^HOSP&1.2.3.9&ISO^^^^C1\r"
				+ "NK1|1|Jones^Jane||2 Side St^^Springfield|||C\r"
				+ "PV1|1|O\r"
				+ "GT1|1|G1^^^HOSP&1.2.3.5&ISO|Jones^Jack||3 Far Rd^^Shelbyville\r"
				+ "IN1|1|PLAN1^Plan^1.2.3.7|INS1^^^INS&1.2.3.8&ISO|Acme Insurance|||||||||20240101|20241231||HMO\r");
		Terser original = new Terser(v2);
		// The fully qualified name selects the v2-to-v3 GenericMapper, since the unqualified
		// GenericMapper here resolves to this package's v3-to-v2 one.
		Terser back = roundTrip(GenericMapper.map_v3v2(com.lanbelor.hl7v3.mapping.v2v3.GenericMapper.getMapper(v2).map_v2v3(v2)));
		for(String path: new String[] {"/MSH-3-2", "/MSH-5-2", "/MSH-7", "/MSH-10", "/MSH-11", "/EVN-2", "/PID-3-1", "/PID-3-4-2",
				"/PID-5-1", "/PID-5-2", "/PID-5-5", "/PID-7", "/PID-8", "/PID-11-1", "/PID-11-3", "/PID-11-5", "/PID-13-1", "/PID-14-1",
				"/PID-16", "/PD1-3-1", "/PD1-3-10", "/NK1-2-1", "/NK1-2-2", "/NK1-4-1", "/NK1-7", "/GT1-2-1", "/GT1-3-1", "/GT1-5-3",
				"/INSURANCE/IN1-2-1", "/INSURANCE/IN1-2-3", "/INSURANCE/IN1-3-1", "/INSURANCE/IN1-4-1", "/INSURANCE/IN1-12",
				"/INSURANCE/IN1-13", "/INSURANCE/IN1-15"})
			assertEquals(original.get(path), back.get(path), path);
	}

	@Test
	public void configurationMovesIdsNamesAndPhoneParts() throws Exception {
		// P100's root equals the account number root, so it moves to PID-18 and PID-3-1 stays
		// empty. The other identifier goes to PID-19, and the phone 031-1234567 splits into area
		// code PID-13-6 "031" and number PID-13-7 "1234567", leaving PID-13-1 empty.
		HL7v2MapperConfigurationHolder cfg = new HL7v2MapperConfigurationHolder();
		cfg.setSocialSecurityNumberRoot("2.16.756.5.32");
		cfg.setAccountNumberRoot("1.2.3.4");
		cfg.setPatientAliasMappingEnabled(true);
		cfg.setUseMultipleTelecomFields(true);
		cfg.setStreetTag(StreetTag.STREETNAME);
		PRPAIN201301UV02 msg = (PRPAIN201301UV02) load("PRPA_IN201301UV02", "P100");
		// Adding use P to the first name is what makes alias mapping put it into PID-9, leaving
		// PID-5-1 empty.
		msg.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient().getPatientPerson().getValue().getName().get(0).getUse().add("P");
		RecordAddedMapper mapper = new RecordAddedMapper();
		mapper.setMapperConfiguration(cfg);
		Terser t = roundTrip(mapper.map_v3v2(msg));
		assertNull(t.get("/PID-3-1"));
		assertEquals("P100", t.get("/PID-18-1"));
		assertEquals("7560000000001", t.get("/PID-19"));
		assertNull(t.get("/PID-5-1"));
		assertEquals("Smith", t.get("/PID-9-1"));
		assertEquals("Main Street 1", t.get("/PID-11-1"));
		assertNull(t.get("/PID-13-1"));
		assertEquals("031", t.get("/PID-13-6"));
		assertEquals("1234567", t.get("/PID-13-7"));
	}

	@Test
	public void recordRevisedGivesA08AndUpdateNotificationA31WithoutNames() throws Exception {
		PRPAIN201302UV02 msg = (PRPAIN201302UV02) load("PRPA_IN201302UV02", "P100");
		Terser t = roundTrip(GenericMapper.map_v3v2(msg));
		assertEquals("A08", t.get("/MSH-9-2"));
		assertEquals("ADT_A01", t.get("/MSH-9-3"));
		assertEquals("Smith", t.get("/PID-5-1"));

		// The same input through UpdateNotificationMapper gives A31 in the ADT_A05 structure, with
		// PV1-2 set to N. It keeps PID-3 but drops the given name and prefix that A08 carried.
		t = roundTrip(new UpdateNotificationMapper().map_v3v2(msg));
		assertEquals("A31", t.get("/MSH-9-2"));
		assertEquals("ADT_A05", t.get("/MSH-9-3"));
		assertEquals("P100", t.get("/PID-3-1"));
		assertNull(t.get("/PID-5-2"));
		assertNull(t.get("/PID-5-6"));
		assertEquals("N", t.get("/PV1-2"));
	}

	@Test
	public void recordNullifiedGivesV231A23() throws Exception {
		// PRPA_IN201303UV02 comes out as a v2.3.1 message, unlike the 2.5 of the other feeds.
		Message msg = GenericMapper.map_v3v2(load("PRPA_IN201303UV02", "P100"));
		assertEquals("2.3.1", msg.getVersion());
		// v2.3.1's default rules take only US phone numbers in XTN-1
		PipeParser parser = new PipeParser();
		// The same parser both encodes and parses, so relaxing it here covers both steps of the
		// round trip.
		parser.setValidationContext(ValidationContextFactory.noValidation());
		Terser t = roundTrip(msg, parser);
		assertEquals("ADT^A23", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2"));
		assertEquals("A23", t.get("/EVN-1"));
		assertEquals("P100", t.get("/PID-3-1"));
	}

	@Test
	public void duplicatesResolvedGivesA40OrA47AndXPIDNotificationA43() throws Exception {
		// The template's reason code gives A40, with PID and MRG inside the PATIENT group. Setting
		// CHANGE_ID switches to A47 in ADT_A30, where MRG sits at the top level.
		Terser t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201304UV02", "P100")));
		assertEquals("A40", t.get("/MSH-9-2"));
		assertEquals("P100", t.get("/PATIENT/PID-3-1"));
		assertEquals("OLD_ID", t.get("/PATIENT/MRG-1-1"));

		PRPAIN201304UV02 changeId = (PRPAIN201304UV02) load("PRPA_IN201304UV02", "P100");
		// The template must provide at least one reason code, or get(0) throws before the mapping
		// runs.
		changeId.getControlActProcess().getReasonCode().get(0).setCode("CHANGE_ID");
		t = roundTrip(GenericMapper.map_v3v2(changeId));
		assertEquals("A47", t.get("/MSH-9-2"));
		assertEquals("ADT_A30", t.get("/MSH-9-3"));
		assertEquals("OLD_ID", t.get("/MRG-1-1"));

		// XPIDNotificationMapper gives A43 even for the CHANGE_ID input, with no EVN-4 and no
		// given name, but keeps PID-3 and MRG-1.
		t = roundTrip(new XPIDNotificationMapper().map_v3v2(changeId));
		assertEquals("A43", t.get("/MSH-9-2"));
		assertNull(t.get("/EVN-4"));
		assertEquals("P100", t.get("/PATIENT/PID-3-1"));
		assertNull(t.get("/PATIENT/PID-5-2"));
		assertEquals("OLD_ID", t.get("/PATIENT/MRG-1-1"));
	}

	@Test
	public void pdqQueryAndResponse() throws Exception {
		Terser t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201305UV02")));
		assertEquals("QBP^Q22^QBP_Q21", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + "^" + t.get("/MSH-9-3"));
		assertEquals("IHE PDQ Query", t.get("/QPD-1"));
		assertEquals("QID1", t.get("/QPD-2"));
		String parameters = "";
		// QPD-3 repetitions 0 to 3 are joined as component1=component2 pairs, giving a field path
		// and its value; the birth date parameter is expected as @PID.7.1.
		for(int i = 0; i < 4; i++)
			parameters += t.get("/QPD-3(" + i + ")-1") + "=" + t.get("/QPD-3(" + i + ")-2") + ";";
		assertEquals("@PID.5.1.1=Doe;@PID.5.2=Jane;@PID.7.1=19700101;@PID.8=F;", parameters);
		assertEquals("1.2.3.5", t.get("/QPD-8-4-2"));
		assertEquals("5", t.get("/RCP-2-1"));
		assertEquals("R", t.get("/RCP-3"));

		// Two subjects give two QUERY_RESPONSE groups in input order. The acknowledgement fills
		// MSA-1 AE, MSA-2 and an ERR with code 204, and QAK-4 is 2 for this two-patient input.
		t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201306UV02", "A1", "A2")));
		assertEquals("RSP^K22^RSP_K21", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + "^" + t.get("/MSH-9-3"));
		assertEquals("AE", t.get("/MSA-1"));
		assertEquals("Q0", t.get("/MSA-2"));
		assertEquals("204", t.get("/ERR-3-1"));
		assertEquals("E", t.get("/ERR-4"));
		assertEquals("OK", t.get("/QAK-2"));
		assertEquals("2", t.get("/QAK-4"));
		assertEquals("A1", t.get("/QUERY_RESPONSE(0)/PID-3-1"));
		assertEquals("A2", t.get("/QUERY_RESPONSE(1)/PID-3-1"));
		// QRI-1 is filled by QRIConverter from the first query match observation value that a
		// subject of the patient carries.
		assertEquals("90", t.get("/QUERY_RESPONSE(1)/QRI-1"));
		assertEquals("Mary", t.get("/QUERY_RESPONSE(1)/NK1-2-2"));
	}

	@Test
	public void pixQueryAndResponse() throws Exception {
		Terser t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201309UV02")));
		assertEquals("QBP^Q23^QBP_Q21", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + "^" + t.get("/MSH-9-3"));
		assertEquals("IHE PIX Query", t.get("/QPD-1"));
		assertEquals("A1", t.get("/QPD-3-1"));
		assertEquals("1.2.3.4", t.get("/QPD-3-4-2"));
		assertEquals("1.2.3.5", t.get("/QPD-4-4-2"));
		assertEquals("I", t.get("/RCP-1"));

		// Each template patient has two identifiers, as PID-3(1) in the A01 test shows. Here all
		// ids share one PID-3 in a single group, so A1's pair fills repetitions 0 and 1 and A2
		// starts at repetition 2.
		t = roundTrip(GenericMapper.map_v3v2(load("PRPA_IN201310UV02", "A1", "A2")));
		assertEquals("RSP^K23^RSP_K23", t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2") + "^" + t.get("/MSH-9-3"));
		assertEquals("AE", t.get("/MSA-1"));
		assertEquals("A1", t.get("/QUERY_RESPONSE/PID-3(0)-1"));
		assertEquals("A2", t.get("/QUERY_RESPONSE/PID-3(2)-1"));
		assertEquals("A1", t.get("/QPD-3-1"));
		assertEquals("QID1", t.get("/QAK-1"));
	}

	@Test
	public void genericMapperHasNoMapperForOtherMessages() throws Exception {
		// Types with no v3-to-v2 mapper give null from both map_v3v2 and getMapper, while a
		// PRPA_IN201301UV02 resolves to RecordAddedMapper.
		assertNull(GenericMapper.map_v3v2(new MCCIIN000002UV01()));
		assertNull(GenericMapper.getMapper(new MCCIIN000002UV01()));
		assertEquals(RecordAddedMapper.class, GenericMapper.getMapper(load("PRPA_IN201301UV02")).getClass());
	}
}
