/*
 * Checks how the three HL7 v2 content types affect an STL transaction log. A server request takes
 * its context and reference IDs from MSH-14, a client request writes a new context reference into
 * MSH-14, and a response leaves the context unset. A handler on the com.lanbelor.translog logger
 * collects every published message so the tests can search the committed output. After each test
 * the handler is removed and the XML-parser property is cleared.
 */
package com.lanbelor.susi.hl7.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanbelor.susi.hl7.v2.llp.TmedLowerLayerProtocolTest;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

class STLHL7V2ContentTest {

	private final Logger logger = Logger.getLogger("com.lanbelor.translog");
	private final List<String> records = new ArrayList<>();
	/**
	 * Keeps only the raw message text of each record, without its level or parameters, and
	 * logged() joins these texts with newlines.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			records.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void listen() {
		logger.addHandler(handler);
	}

	@AfterEach
	void stop() {
		logger.removeHandler(handler);
		System.clearProperty("com.lanbelor.translog.hl7v2XmlParser");
	}

	private String logged() {
		return String.join("\n", records);
	}

	@Test
	void serverRequestTakesContextFromMsh14AndIsLoggedPipeEncoded() throws Exception {
		Message msg = V2UtilTest.adt();
		// MSH-14-1 holds the context and the reference separated by a comma, and the server
		// request splits them into contextID and contextRefID.
		new Terser(msg).set("/MSH-14-1", "ctx1,ref1");
		STL stl = TmedLowerLayerProtocolTest.stl();
		stl.addContent(STLLevel.INFO, new STLHL7V2ContentServerRequest(msg, "request"));
		stl.commit();

		assertEquals("ctx1", stl.contextID());
		assertEquals("ref1", stl.contextRefID());
		// The message control ID MSG0001 is logged as the index ID, and the body is logged in pipe
		// form because the XML property is unset.
		assertTrue(logged().contains("indexIDs=[MSG0001]"), logged());
		assertTrue(logged().contains("content Hl7V2 'request'"), logged());
		assertTrue(logged().contains("PID|1||4711^^^HOSP^MR||Müller^Jÿrgen"), logged());
	}

	@Test
	void clientRequestWritesANewContextReferenceIntoMsh14() throws Exception {
		Message msg = V2UtilTest.adt();
		STL stl = TmedLowerLayerProtocolTest.stl();
		STLHL7V2Content content = new STLHL7V2ContentClientRequest(msg, "request");
		stl.addContent(STLLevel.INFO, content);
		// The marker puts the log's context ID and a new sub-transaction reference into MSH-14-1
		// before commit, and that reference is then logged under subTransactions.
		content.addSubTransactionMarker(stl);
		stl.commit();

		String[] msh14 = new Terser(msg).get("/MSH-14-1").split(",");
		assertEquals(stl.contextID(), msh14[0]);
		assertEquals(36, msh14[0].length());
		assertTrue(logged().contains("subTransactions=[" + msh14[1] + "]"), logged());
	}

	@Test
	void responseLeavesTheContextAndIsLoggedAsXmlWhenConfigured() throws Exception {
		// With this property set to true the content is logged as HL7 XML, which is why the family
		// name appears inside an FN.1 element.
		System.setProperty("com.lanbelor.translog.hl7v2XmlParser", "true");
		Message msg = V2UtilTest.adt();
		new Terser(msg).set("/MSH-14-1", "ctx1,ref1");
		STL stl = TmedLowerLayerProtocolTest.stl();
		stl.addContent(STLLevel.INFO, new STLHL7V2ContentResponse(msg, "response"));
		stl.commit();

		// A response does not take the context from MSH-14, so contextID stays null and no index
		// IDs are logged.
		assertNull(stl.contextID());
		assertTrue(logged().contains("indexIDs=[]"), logged());
		assertTrue(logged().contains("<FN.1>Müller</FN.1>"), logged());
	}
}
