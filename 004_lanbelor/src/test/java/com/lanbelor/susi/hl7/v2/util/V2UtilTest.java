/*
 * Exercises the HL7 v2 helpers on a fresh parse of the shared ADT sample: applying an XSLT
 * stylesheet to a message, message ID generation, Terser reads and field writes through
 * V2TerserUtil, and type exclusion in CustomValidationContext. Tests that change a system property
 * clear it in a finally block, so the setting cannot leak into other tests.
 */
package com.lanbelor.susi.hl7.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHL7V2Client;
import com.lanbelor.susi.hl7.v2.llp.TmedLowerLayerProtocolTest;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v25.segment.PID;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

class V2UtilTest {

	/**
	 * Parses anew on each call, so a test can change its message without affecting another test.
	 */
	static Message adt() throws HL7Exception {
		return new PipeParser().parse(TmedLowerLayerProtocolTest.ADT);
	}

	@Test
	void stylesheetChangesAFieldAndGivesANewMessage() throws Exception {
		// The first template copies every node and attribute unchanged; the second replaces only
		// the text at PID.5/XPN.1/FN.1, which the Terser reads as PID-5-1, so the other PID-5
		// components keep their values.
		String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:v2='urn:hl7-org:v2xml'>"
				+ "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
				+ "<xsl:template match='v2:PID/v2:PID.5/v2:XPN.1/v2:FN.1/text()'>Meier</xsl:template>"
				+ "</xsl:stylesheet>";
		Document stylesheet = new SAXBuilder().build(new java.io.StringReader(xsl));
		Message in = adt();
		Message out = HL7Transformer.applyStylesheet(in, stylesheet);
		assertEquals("Meier", new Terser(out).get("/PID-5-1"));
		assertEquals("Jÿrgen", new Terser(out).get("/PID-5-2"));
		// The input still holds its old value, so applyStylesheet returns a new message instead of
		// changing its argument.
		assertEquals("Müller", new Terser(in).get("/PID-5-1"));
	}

	@Test
	void msgIdsDifferAndFitMsh10() throws Exception {
		Set<String> ids = new HashSet<>();
		// Fifty calls must give fifty distinct IDs, each 6 to 20 characters long.
		for (int i = 0; i < 50; i++) {
			String id = Hl7V2MsgIDGenerator.instance().createNewMsgID();
			assertTrue(id.length() >= 6 && id.length() <= 20, id);
			ids.add(id);
		}
		assertEquals(50, ids.size());

		// With this property false, a generator built afterwards hands out numeric IDs that grow
		// by one per call.
		System.setProperty("useSpiritMsgIDGenerator", "false");
		try {
			Hl7V2MsgIDGenerator hapi = new Hl7V2MsgIDGenerator();
			long first = Long.parseLong(hapi.createNewMsgID());
			assertEquals(first + 1, Long.parseLong(hapi.createNewMsgID()));
		} finally {
			System.clearProperty("useSpiritMsgIDGenerator");
		}
	}

	@Test
	void terserReadGivesValueOrErrorAsFlagged() throws Exception {
		Terser terser = new Terser(adt());
		assertEquals("4711", V2TerserUtil.read(terser, "/PID-3-1", TmedLowerLayerProtocolTest.stl(), true, "cfg/path"));
		SException e = assertThrows(SException.class,
				() -> V2TerserUtil.read(terser, "/NOSUCH-1", TmedLowerLayerProtocolTest.stl(), true, "cfg/path"));
		// With the flag true, an unreadable path throws an SException that carries
		// UnableToReadValueUsingTerser and the given location; with the flag false, the same read
		// gives null.
		assertSame(SExceptionInfoHL7V2Client.UnableToReadValueUsingTerser, e.getInfo());
		assertEquals("cfg/path", e.getLocation());
		assertNull(V2TerserUtil.read(terser, "/NOSUCH-1", TmedLowerLayerProtocolTest.stl(), false, "cfg/path"));
	}

	@Test
	void setFieldSplitsRepetitions() throws Exception {
		Message msg = adt();
		PID pid = (PID) msg.get("PID");
		// The ~ separates repetitions and the ^ separates components, so repetition 0 becomes Roe,
		// Jane and repetition 1 becomes Doe, John. The overload with an index then replaces
		// repetition 1 only.
		V2TerserUtil.setField(pid, 5, "Roe^Jane~Doe^John");
		Terser terser = new Terser(msg);
		assertEquals("Roe", terser.get("/PID-5(0)-1"));
		assertEquals("Jane", terser.get("/PID-5(0)-2"));
		assertEquals("Doe", terser.get("/PID-5(1)-1"));
		V2TerserUtil.setField(pid, 5, 1, "Poe^Edgar");
		assertEquals("Poe", terser.get("/PID-5(1)-1"));
		assertEquals("Roe", terser.get("/PID-5(0)-1"));
	}

	@Test
	void excludedTypesAreNotValidated() throws Exception {
		// An x where PID-1 expects a number makes default validation reject the message; once SI
		// is listed in the property, the message parses and PID-1 stays x.
		String badSi = TmedLowerLayerProtocolTest.ADT.replace("PID|1|", "PID|x|");
		assertThrows(HL7Exception.class, () -> new DefaultHapiContext(new CustomValidationContext()).getPipeParser().parse(badSi));
		System.setProperty("com.lanbelor.hl7v2.validation.excluded", "st,SI");
		try {
			Message msg = new DefaultHapiContext(new CustomValidationContext()).getPipeParser().parse(badSi);
			assertEquals("x", new Terser(msg).get("/PID-1"));
		} finally {
			System.clearProperty("com.lanbelor.hl7v2.validation.excluded");
		}
	}

	@Test
	void idGeneratorPadsAndCuts() {
		Hl7V2MsgIDGenerator gen = Hl7V2MsgIDGenerator.instance();
		// 1000 = 27 × 36 + 28, and the digits 27 and 28 are written R and S.
		assertEquals("RS", gen.toHarryHEX(36, 1000));
		// AB is padded on the left with zeros to the minimum length of 6. A nine-character input
		// is cut to its last 4 characters, the maximum. With the fourth argument true, two calls
		// on the same input give different results.
		assertEquals("0000AB", gen.generateNewID("AB", 6, 20, false, false));
		assertEquals("6789", gen.generateNewID("123456789", 2, 4, false, false));
		assertNotEquals(gen.generateNewID("AB", 6, 20, true, false), gen.generateNewID("AB", 6, 20, true, false));
	}
}
