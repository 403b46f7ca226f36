/*
 * Feeds pipe-encoded v2 messages built from shared MSH and PID prefixes through
 * GenericMapper.map_v2v3 or through individual PIX mappers. The resulting v3 objects are
 * marshalled to XML and checked by substring. Cases cover the feed events, merge and link
 * variants, an error acknowledgement, PIX and PDQ query/response pairs, XPath field overrides, a
 * loaded configuration, and the null and MappingException outcomes.
 */
package com.lanbelor.hl7v3.mapping.v2v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.validation.impl.NoValidation;

import com.lanbelor.hl7v3.mapping.AbstractV2V3Mapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.mapping.v2v3.pix.ChangePatientIDMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.PatientLinkMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.PatientUnlinkMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.PatientXPIDLinkMapper;
import com.lanbelor.hl7v3.mapping.v2v3.pix.RecordAddedMapper;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;

class V2V3MappingTest {

	private static final String MSH = "MSH|^~\\&|APP^1.2.3.1^ISO|FAC^1.2.3.2^ISO|RAPP^1.2.3.3^ISO|RFAC^1.2.3.4^ISO|20240102030405||";
	/**
	 * PID carries two repeated identifiers in PID-3, two names, birth date, sex, an address, two
	 * phone numbers and marital status. It ends with a carriage return so that further segments
	 * can follow it directly.
	 */
	private static final String PID = "PID|||P1^^^HOSP&1.2.3.5&ISO~P2^^^LAB&1.2.3.6&ISO||Jones^Jim^^^Mr~Smith^Jimmy||19700101|M|||1 Main St^^Springfield^IL^12345^USA^H||555-0100|555-0200||M\r";

	private static Message parse(String er7) throws Exception {
		// HAPI's PipeParser separates segments by carriage return, so any newline is converted
		// first.
		return new PipeParser().parse(er7.replace('\n', '\r'));
	}

	private static String xml(Object v3) throws Exception {
		StringWriter out = new StringWriter();
		MarshallerProvider.getPixManagerMarshaller().marshal(v3, out);
		return out.toString();
	}

	private static void assertContains(String xml, String... parts) {
		for (String part : parts)
			assertTrue(xml.contains(part), part + " missing in " + xml);
	}

	@Test
	void pixFeedAddMapsPatientContactGuarantorAndCoverage() throws Exception {
		// An A01 that also has PD1, NK1, PV1, GT1 and IN1 segments should become a
		// PRPA_IN201301UV02. Its message id extension is MSH-10, and its provider organization,
		// contact party, guarantor and coverage come from those segments.
		String xml = xml(GenericMapper.map_v2v3(parse(MSH + "ADT^A01^ADT_A01|MSG1|P|2.5\r"
				+ "EVN|A01|20240102030405\r" + PID + "PD1|||Clinic^^^^^HOSP&1.2.3.9&ISO^^^^C1\r"
				+ "NK1|1|Jones^Jane|SPO|2 Side St^^Springfield|||C\r"
				+ "PV1|1|O\r"
				+ "GT1|1|G1^^^HOSP&1.2.3.5&ISO|Jones^Jack||3 Far Rd^^Shelbyville|555-0300||||||SE\r"
				+ "IN1|1|PLAN1^Plan^1.2.3.7|INS1^^^INS&1.2.3.8&ISO|Acme Insurance\r")));
		assertContains(xml, "<PRPA_IN201301UV02", "extension=\"MSG1\"", "extension=\"PRPA_IN201301UV02\"",
				"root=\"1.2.3.1\"", "root=\"1.2.3.3\"", "<effectiveTime value=\"20240102030405\"/>",
				"root=\"1.2.3.5\" extension=\"P1\"", "root=\"1.2.3.6\" extension=\"P2\"",
				"<given>Jim</given><family>Jones</family>", "<given>Jimmy</given><family>Smith</family>",
				"<birthTime value=\"19700101\"/>", "code=\"M\" codeSystem=\"2.16.840.1.113883.5.1\"",
				"<streetAddressLine>1 Main St</streetAddressLine><city>Springfield</city>", "value=\"tel:555-0100\"",
				"value=\"tel:555-0200\"", "<providerOrganization", "extension=\"C1\"", "<name>Clinic</name>",
				"<contactParty", "<given>Jane</given>", "<guarantorRole", "extension=\"G1\"", "<given>Jack</given>",
				"<asPersonalRelationship classCode=\"PRS\"", "<coveredPartyOf", "<component typeCode=\"COMP\">", "<policyOrProgram",
				"root=\"1.2.3.7\" extension=\"PLAN1\"", "<name>Acme Insurance</name>");
	}

	@Test
	void pixFeedReviseAndNullifyGiveTheirInteractions() throws Exception {
		// A08 maps to PRPA_IN201302UV02 and A23 to PRPA_IN201303UV02, each still carrying the PID
		// identifier and family name.
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "ADT^A08^ADT_A01|MSG2|P|2.5\rEVN|A08|20240102\r" + PID))),
				"<PRPA_IN201302UV02", "code=\"PRPA_TE201302UV02\"", "extension=\"P1\"", "<family>Jones</family>");
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "ADT^A23^ADT_A21|MSG3|P|2.5\rEVN|A23|20240102\r" + PID))),
				"<PRPA_IN201303UV02", "extension=\"P1\"", "<family>Jones</family>");
	}

	@Test
	void mergeCarriesTheReplacedIdAndTheReasonCodes() throws Exception {
		// The same A40 input gives reason code CHANGE_ID or XPID depending on which mapper is
		// called directly. Through GenericMapper it yields a replacementOf with the MRG identifier
		// OLD1 next to the surviving P1.
		String a40 = MSH + "ADT^A40^ADT_A39|MSG4|P|2.5\rEVN|A40|20240102\r" + PID + "MRG|OLD1^^^HOSP&1.2.3.5&ISO\r";
		assertContains(xml(GenericMapper.map_v2v3(parse(a40))), "<PRPA_IN201304UV02", "<replacementOf",
				"<priorRegisteredRole", "extension=\"OLD1\"", "extension=\"P1\"");
		assertEquals("CHANGE_ID", new ChangePatientIDMapper().map_v2v3(parse(a40)).getControlActProcess().getReasonCode().get(0).getCode());
		assertEquals("XPID", new PatientXPIDLinkMapper().map_v2v3(parse(a40)).getControlActProcess().getReasonCode().get(0).getCode());
		// A24 carries a second PID whose identifier becomes the linked id OTHER9. The link and
		// unlink mappers are told apart here by their reason code.
		String a24 = MSH + "ADT^A24^ADT_A24|MSG5|P|2.5\rEVN|A24|20240102\r" + PID + "PID|||OTHER9^^^LAB&1.2.3.6&ISO\r";
		PRPAIN201304UV02 link = new PatientLinkMapper().map_v2v3(parse(a24));
		assertEquals("LINK", link.getControlActProcess().getReasonCode().get(0).getCode());
		assertContains(xml(link), "extension=\"OTHER9\"");
		assertEquals("UNLINK", new PatientUnlinkMapper().map_v2v3(parse(a24)).getControlActProcess().getReasonCode().get(0).getCode());
	}

	@Test
	void ackWithErrorGivesAnApplicationError() throws Exception {
		// MSA-2 refers back to MSG1, and the ERR location PID^1^3 is expected verbatim in the
		// MCCI_IN000002UV01 output, together with code 204 and its text.
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "ACK^A01^ACK|MSG6|P|2.5\rMSA|AE|MSG1\r"
				+ "ERR||PID^1^3|204^Unknown key identifier^HL70357|E\r"))),
				"<MCCI_IN000002UV01", "<acknowledgement", "code=\"AE\"", "extension=\"MSG1\"", "typeCode=\"E\"",
				"code=\"204\"", "Unknown key identifier", "PID^1^3");
	}

	@Test
	void pixQueryAndResponse() throws Exception {
		// QPD-3 is the queried identifier and QPD-4 the requested domain, expected as the
		// patientIdentifier and dataSource roots. The queryId takes its root from MSH-3-2 and its
		// extension from QPD-2.
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "QBP^Q23^QBP_Q21|MSG7|P|2.5\r"
				+ "QPD|IHE PIX Query|Q1|P1^^^HOSP&1.2.3.5&ISO|^^^LAB&1.2.3.6&ISO\rRCP|I\r"))),
				"<PRPA_IN201309UV02", "<queryId root=\"1.2.3.1\" extension=\"Q1\"/>", "root=\"1.2.3.5\" extension=\"P1\"",
				"<dataSource><value root=\"1.2.3.6\"/>");
		// The response PID has a name repetition holding only the type S. The output must carry
		// both the returned id P9 and the queried id P1 taken from QPD.
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "RSP^K23^RSP_K23|MSG8|P|2.5\rMSA|AA|MSG7\r"
				+ "QAK|Q1|OK\rQPD|IHE PIX Query|Q1|P1^^^HOSP&1.2.3.5&ISO\rPID|||P9^^^LAB&1.2.3.6&ISO||~^^^^^^S\r"))),
				"<PRPA_IN201310UV02", "code=\"AA\"", "<queryResponseCode code=\"OK\"/>", "extension=\"P9\"", "extension=\"P1\"");
	}

	@Test
	void pdqQueryAndResponseWithTwoPatients() throws Exception {
		// QPD-3 holds @PID path^value pairs as PDQ parameters. RCP-2 10^RD becomes initialQuantity
		// 10, and QPD-8 becomes the otherIDsScopingOrganization with its name and root.
		assertContains(xml(GenericMapper.map_v2v3(parse(MSH + "QBP^Q22^QBP_Q21|MSG9|P|2.5\r"
				+ "QPD|IHE PDQ Query|Q2|@PID.5.1.1^Jones~@PID.5.2^Jim~@PID.7^19700101~@PID.8^M~@PID.11.3^Graz|||||^^^LAB&1.2.40.11&ISO\rRCP|I|10^RD\r"))),
				"<PRPA_IN201305UV02", "<given>Jim</given>", "<family>Jones</family>", "value=\"19700101\"",
				"<patientAddress><value><city>Graz</city></value>", "<otherIDsScopingOrganization><value root=\"1.2.40.11\" assigningAuthorityName=\"LAB\"/>",
				"<initialQuantity value=\"10\"/>", "extension=\"Q2\"");
		// Two PID/QRI groups should yield two registrationEvent elements. QAK-4 of 2 becomes
		// resultTotalQuantity, and QRI value 95 becomes a query match observation.
		String xml = xml(GenericMapper.map_v2v3(parse(MSH + "RSP^K22^RSP_K21|MSG10|P|2.5\rMSA|AA|MSG9\r"
				+ "QAK|Q2|OK||2|2|0\rQPD|IHE PDQ Query|Q2|@PID.5.1.1^Jones\r" + PID + "QRI|95\r"
				+ "PID|||P3^^^HOSP&1.2.3.5&ISO||Jones^Jane\rQRI|80\r")));
		assertContains(xml, "<PRPA_IN201306UV02", "extension=\"P1\"", "extension=\"P3\"", "<resultTotalQuantity value=\"2\"/>",
				"<queryMatchObservation", "value=\"95\"");
		// Splitting on the tag gives one piece more than the number of occurrences, so 3 pieces
		// minus 1 means exactly two events.
		assertEquals(2, xml.split("<registrationEvent").length - 1);
	}

	@Test
	void fieldUpdatesChangeTheResult() throws Exception {
		// Each Pair holds an XPath into the produced v3 message and a replacement value; here it
		// overrides the receiver device root.
		assertContains(xml(new RecordAddedMapper().map_v2v3(parse(MSH + "ADT^A01^ADT_A01|MSG11|P|2.5\rEVN|A01|20240102\r" + PID),
				Arrays.asList(new Pair<>("/PRPA_IN201301UV02/receiver/device/id/@root", "9.9.9")))), "root=\"9.9.9\"");
	}

	@Test
	void loadedConfigurationPutsTheStreetIntoStreetName() throws Exception {
		// getMapper only selects the mapper. Loading streetNameConf.xml from the test classpath
		// before mapping changes the street output to a streetName element.
		AbstractV2V3Mapper<?> mapper = GenericMapper.getMapper(parse(MSH + "ADT^A01^ADT_A01|MSG12|P|2.5\rEVN|A01\r" + PID));
		mapper.loadConfiguration(getClass().getResource("/streetNameConf.xml").getPath());
		assertContains(xml(mapper.map_v2v3(parse(MSH + "ADT^A01^ADT_A01|MSG12|P|2.5\rEVN|A01\r" + PID))),
				"<streetName>1 Main St</streetName>");
	}

	@Test
	void unknownMessagesGiveNullAndFailuresMappingException() throws Exception {
		// A04 has no mapper, so the result is null rather than an exception.
		assertNull(GenericMapper.map_v2v3(parse(MSH + "ADT^A04^ADT_A05|MSG13|P|2.5\rEVN|A04\r" + PID)));
		PipeParser lenient = new PipeParser();
		// NoValidation lets the unparseable EVN-2 time pass parsing, so the failure surfaces in
		// the mapper as a MappingException.
		lenient.setValidationContext(new NoValidation());
		Message badTime = lenient.parse(MSH + "ADT^A01^ADT_A01|MSG14|P|2.5\rEVN|A01|not a time\r" + PID);
		assertThrows(MappingException.class, () -> GenericMapper.map_v2v3(badTime));
	}
}
