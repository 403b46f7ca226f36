/*
 * Tests the round trip of a demographic or id query. FindCandidatesMapper turns the query into a
 * UPI request, a UPIConsumer sends it to a UPIServiceStandIn seeded by the test, and
 * FindCandidatesResponseMapper maps the answer back. The reply is then checked for ids, birth
 * time, gender, queryAck and swapped parties. Further tests check that a closed service and a
 * blank setting fail, and that an eCH-0215 broadcast unmarshals into its lists.
 */
package com.lanbelor.upi.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ech.xmlns.ech_0214._1.Response;
import ch.ech.xmlns.ech_0215._1.Broadcast;

import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesCreator;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Person;
import com.lanbelor.standin.UPIServiceStandIn;
import com.lanbelor.upi.client.MarshallerProvider;
import com.lanbelor.upi.client.UPIConsumer;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A PDQ query mapped to eCH-0214, sent to the UPI (stand-in) and its answer mapped back, as UPIPDQHandler does it. */
class UPIQueryTest {

	/**
	 * Returns a new, validated configuration on each call, so a test may change its copy, as the
	 * second test does with spidDomain.
	 */
	static UPIMapperConfiguration configuration() {
		UPIMapperConfiguration c = new UPIMapperConfiguration();
		c.setManufacturer("Lanbelor");
		c.setMinorVersion(0);
		c.setProductName("SUSI");
		c.setProductVersion("6.0.0");
		c.setQueryAlgorithm("exact");
		c.setSenderId("T1-CH-1");
		c.setRecipientId("T4-UPI");
		c.setTestDeliveryFlag(true);
		c.setSpidDomain("2.16.756.5.30.1.127.3.10.3");
		c.setVnDomain("2.16.756.5.32");
		c.setSpidCategory("EPD");
		c.setResponseLanguage("de");
		c.setQueryDetailLevelOfResponse("standard");
		c.validate();
		return c;
	}

	static PRPAIN201305UV02 query(String family, String given, String birthTime, String gender, II id) {
		FindCandidatesCreator c = new FindCandidatesCreator();
		c.setSender(IdentifierCreator.createIdentifier("1.2.3.4", null), null);
		c.addReceiver(IdentifierCreator.createIdentifier("1.2.3.5", null), null);
		c.getQueryByParameterCreator().setQueryId(IdentifierCreator.createIdentifier("1.2.3.6", "q1"));
		if (family != null)
			c.addLivingSubjectNameFamily(family, true);
		if (given != null)
			c.addLivingSubjectNameGiven(given, true);
		if (birthTime != null)
			c.addLivingSubjectBirthTime(birthTime);
		if (gender != null)
			c.addLivingSubjectAdministrativeGender(gender);
		if (id != null)
			c.addLivingSubjectId(id);
		return c.getMessage();
	}

	static PRPAIN201306UV02 ask(UPIServiceStandIn upi, PRPAIN201305UV02 rq) throws Exception {
		UPIConsumer consumer = new UPIConsumer();
		consumer.setEndpoint(upi.url());
		Response response = consumer.querySpid(FindCandidatesMapper.convert(rq, configuration()));
		// The same query object goes to the response mapper, since the reply takes its parties and
		// query id from it.
		return FindCandidatesResponseMapper.convert(response, configuration(), rq);
	}

	@Test
	void queryByDemographicsOrVnGetsTheUPIPersonWithSpidAndVn() throws Exception {
		try (UPIServiceStandIn upi = new UPIServiceStandIn(0)) {
			// The two Hans Muster differ only in birth date, and Anna shares the first one's birth
			// date, so each criterion in the queries below narrows the result.
			upi.addPerson("761337610411265304", "7560000000011", "Hans", "Muster", "1", "1980-01-01");
			upi.addPerson("761337610411265305", "7560000000012", "Hans", "Muster", "1", "1981-02-02");
			upi.addPerson("761337610411265306", "7560000000013", "Anna", "Muster", "2", "1980-01-01");

			// The lowercase family name, together with given name, birth date and gender, matches
			// only the first person seeded.
			PRPAIN201306UV02 rsp = ask(upi, query("muster", "Hans", "19800101", "M", null));
			assertEquals(1, FindCandidatesResponseExtractor.countPatient(rsp));
			PRPAMT201310UV02Patient p = FindCandidatesResponseExtractor.extractPatient(rsp, 0);
			// The SPID id comes before the VN id, in the order the mapper adds them.
			assertEquals(List.of("2.16.756.5.30.1.127.3.10.3:761337610411265304", "2.16.756.5.32:7560000000011"),
					p.getId().stream().map(i -> i.getRoot() + ":" + i.getExtension()).collect(Collectors.toList()));
			PRPAMT201310UV02Person person = p.getPatientPerson().getValue();
			// The UPI date 1980-01-01 and sex code 1 come back as 19800101 and M.
			assertEquals("19800101", person.getBirthTime().getValue());
			assertEquals("M", person.getAdministrativeGenderCode().getCode());
			assertEquals("OK", rsp.getControlActProcess().getQueryAck().getQueryResponseCode().getCode());
			assertEquals("q1", rsp.getControlActProcess().getQueryAck().getQueryId().getExtension());
			// The parties are swapped: the reply's sender is the query's receiver, and its
			// receiver is the query's sender.
			assertEquals("1.2.3.5", rsp.getSender().getDevice().getId().get(0).getRoot());
			assertEquals("1.2.3.4", rsp.getReceiver().get(0).getDevice().getId().get(0).getRoot());

			// name only: both Hans Muster are candidates
			assertEquals(2, FindCandidatesResponseExtractor.countPatient(ask(upi, query("Muster", "Hans", null, null, null))));
			// by AHV number; an id of another domain is not searched by
			PRPAIN201306UV02 byVn = ask(upi, query(null, null, null, null, IdentifierCreator.createIdentifier("2.16.756.5.32", "7560000000013")));
			// The VN 7560000000013 finds Anna, whose first id is her SPID.
			assertEquals("761337610411265306", FindCandidatesResponseExtractor.extractPatient(byVn, 0).getId().get(0).getExtension());
			// An id in domain 1.9 is rejected by FindCandidatesMapper before any request is made.
			assertThrows(IllegalArgumentException.class, () -> FindCandidatesMapper.convert(
					query(null, null, null, null, IdentifierCreator.createIdentifier("1.9", "7560000000013")), configuration()));

			PRPAIN201306UV02 none = ask(upi, query("Nobody", null, null, null, null));
			assertEquals(0, FindCandidatesResponseExtractor.countPatient(none));
			// An empty result is answered with NF, not with an error.
			assertEquals("NF", none.getControlActProcess().getQueryAck().getQueryResponseCode().getCode());
		}
	}

	@Test
	void unreachableServiceAndIncompleteConfigurationFail() throws Exception {
		java.net.URL url;
		// The service is closed once its url is read, so the query below goes to an address
		// nothing answers. Any exception type passes.
		try (UPIServiceStandIn upi = new UPIServiceStandIn(0)) {
			url = upi.url();
		}
		UPIConsumer consumer = new UPIConsumer();
		consumer.setEndpoint(url);
		assertThrows(Exception.class, () -> consumer.querySpid(FindCandidatesMapper.convert(query("Muster", null, null, null, null), configuration())));

		UPIMapperConfiguration c = configuration();
		c.setSpidDomain(" ");
		assertThrows(IllegalArgumentException.class, c::validate);
	}

	@Test
	void broadcastFileUnmarshals() throws Exception {
		String ns = "http://www.ech.ch/xmlns/eCH-0215/1";
		// Empty elements still count: two cancellations and one inactivation, while the absent
		// multipleActiveSPIDs list has size 0.
		Broadcast b = (Broadcast) MarshallerProvider.getUPIUnmarshaller(Broadcast.class).unmarshal(new StringReader("<broadcast xmlns='" + ns
				+ "'><content><cancellationOfSPID/><cancellationOfSPID/><inactivationOfSPID/></content></broadcast>"));
		assertEquals(2, b.getContent().getCancellationOfSPID().size());
		assertEquals(1, b.getContent().getInactivationOfSPID().size());
		assertEquals(0, b.getContent().getMultipleActiveSPIDs().size());
	}
}
