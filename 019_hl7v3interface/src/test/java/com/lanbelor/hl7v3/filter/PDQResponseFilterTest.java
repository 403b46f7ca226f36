/*
 * Tests the PDQ response filter on a built find-candidates response that holds three patients. It
 * checks which patients and identifiers survive and how the query acknowledgement is rewritten. A
 * helper builds the response afresh for each filter call, and another flattens a result into one
 * string per remaining patient.
 */
package com.lanbelor.hl7v3.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.messages.creators.FindCandidatesResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PDQResponseFilterTest {

	static II id(String root, String ext) {
		return IdentifierCreator.createIdentifier(root, ext);
	}

	/**
	 * The first patient has ids auth:1 and other:9 and other-IDs ro:5 and other:8. The second has
	 * only ro:2. The third has avnr:3 and auth:3. The query ack gets code OK and query id q:1.
	 */
	static PRPAIN201306UV02 response() {
		FindCandidatesResponseCreator c = new FindCandidatesResponseCreator();
		FindCandidatesResponsePatientCreator a = new FindCandidatesResponsePatientCreator();
		a.addPatientId(id("auth", "1"));
		a.addPatientId(id("other", "9"));
		a.addPersonOtherIDs(id("ro", "5"), null, null, null);
		a.addPersonOtherIDs(id("other", "8"), null, null, null);
		c.addPatient(a.getPatient());
		FindCandidatesResponsePatientCreator b = new FindCandidatesResponsePatientCreator();
		b.addPatientId(id("ro", "2"));
		c.addPatient(b.getPatient());
		FindCandidatesResponsePatientCreator d = new FindCandidatesResponsePatientCreator();
		d.addPatientId(id("avnr", "3"));
		d.addPatientId(id("auth", "3"));
		c.addPatient(d.getPatient());
		c.setQueryAck(CodeCreator.createCode("OK", CS.class), id("q", "1"), 3, 3, 0);
		return c.getMessage();
	}

	/**
	 * Writes each patient's ids as root:extension joined by commas, then each other-ID as
	 * /root:extension. So "auth:1/ro:5" means patient id auth:1 with other-ID ro:5.
	 */
	static List<String> ids(PRPAIN201306UV02 rsp) {
		return rsp.getControlActProcess().getSubject().stream().map(s -> {
			PRPAMT201310UV02Patient p = s.getRegistrationEvent().getSubject1().getPatient();
			return p.getId().stream().map(i -> i.getRoot() + ":" + i.getExtension()).collect(Collectors.joining(","))
					+ p.getPatientPerson().getValue().getAsOtherIDs().stream().flatMap(o -> o.getId().stream()).map(i -> "/" + i.getRoot() + ":" + i.getExtension())
							.collect(Collectors.joining());
		}).collect(Collectors.toList());
	}

	@Test
	void keepsOnlyAuthorizedPatientsWithTheirKeptAndReadOnlyIds() {
		// With these arguments the second patient, whose only id is ro:2, is expected to go. From
		// the first patient, other:9 and other:8 are expected to be dropped while auth:1 and ro:5
		// stay.
		PRPAIN201306UV02 rsp = new PDQResponseFilter(List.of("auth"), List.of("ro"), List.of("auth", "avnr"), null).filter(response());
		assertEquals(List.of("auth:1/ro:5", "avnr:3,auth:3"), ids(rsp));
		// The total quantity is expected to fall to 2, matching the patients kept, while the
		// response code OK is unchanged.
		assertEquals("2", rsp.getControlActProcess().getQueryAck().getResultTotalQuantity().getValue());
		assertEquals("OK", rsp.getControlActProcess().getQueryAck().getQueryResponseCode().getCode());

		// without read-only domains their ids go too
		assertEquals(List.of("auth:1", "avnr:3,auth:3"), ids(new PDQResponseFilter(List.of("auth"), null, List.of("auth", "avnr"), null).filter(response())));
	}

	@Test
	void selectedPatientNarrowsToItsSubjectOrToNF() {
		// Passing auth:3 as the fourth argument is expected to narrow the result to the third
		// patient, the one carrying that id.
		assertEquals(List.of("avnr:3,auth:3"), ids(new PDQResponseFilter(List.of("auth"), null, List.of("auth", "avnr"), id("auth", "3")).filter(response())));

		// auth:4 matches no patient. The expected result is an empty subject list, response code
		// NF and a current quantity of 0.
		PRPAIN201306UV02 none = new PDQResponseFilter(List.of("auth"), null, List.of("auth"), id("auth", "4")).filter(response());
		assertEquals(List.of(), ids(none));
		assertEquals("NF", none.getControlActProcess().getQueryAck().getQueryResponseCode().getCode());
		assertEquals("0", none.getControlActProcess().getQueryAck().getResultCurrentQuantity().getValue());
	}
}
