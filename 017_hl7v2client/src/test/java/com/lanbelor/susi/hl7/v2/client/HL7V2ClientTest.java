/*
 * Drives HL7V2Client against a local HL7 v2 server started for each test: feeding, PDQ and PIX
 * queries and a merge in one sequence of messages, plus failure when nothing listens.
 */
package com.lanbelor.susi.hl7.v2.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanbelor.standin.HL7V2ServerStandIn;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

class HL7V2ClientTest {

	/**
	 * Common MSH prefix; each message appends type, control id, processing id P and version 2.5,
	 * and segments end in carriage returns.
	 */
	private static final String MSH = "MSH|^~\\&|SND|SFAC|RCV|RFAC|20240101120000||";
	private final STL stl = new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("test"), STLAction.Action_StartService);
	private HL7V2ServerStandIn server;
	private HL7V2Client client;

	@BeforeEach
	void start() throws Exception {
		server = new HL7V2ServerStandIn(0);
		client = client(server.port());
	}

	@AfterEach
	void stop() throws IOException {
		server.close();
	}

	private static HL7V2Client client(int port) {
		HL7V2Client client = new HL7V2Client();
		// A timeout of 5000 overrides the default of 30000, so a hung server fails the test
		// sooner.
		client.init(null, null, "HL7V2Client", "hl7v2Client", null, Map.of("host", "127.0.0.1", "port", String.valueOf(port), "timeout", "5000"));
		return client;
	}

	private String send(String msg) throws Exception {
		return client.send(stl, msg, true);
	}

	@Test
	void feedsQueriesAndMergesPatients() throws Exception {
		// Registers P1 in domain 1.2.3 with the second identifier X9 in domain 9.9; MSA|AA with M1
		// echoes the control id.
		String ack = send(MSH + "ADT^A01^ADT_A01|M1|P|2.5\rEVN|A01\rPID|1||P1^^^&1.2.3&ISO~X9^^^&9.9&ISO||Muster^Hans||19700101|M\r");
		assertTrue(ack.contains("MSA|AA|M1"), ack);
		send(MSH + "ADT^A01^ADT_A01|M2|P|2.5\rEVN|A01\rPID|1||P2^^^&1.2.3&ISO||Muster^Anna||19800101|F\r");

		// A PDQ query by family name muster and sex F must find only Anna.
		String pdq = send(MSH + "QBP^Q22^QBP_Q21|M3|P|2.5\rQPD|IHE PDQ Query|Q1|@PID.5.1^muster~@PID.8^F\rRCP|I\r");
		assertTrue(pdq.contains("RSP^K22^RSP_K21") && pdq.contains("MSA|AA|M3") && pdq.contains("QAK|Q1|OK"), pdq);
		assertTrue(pdq.contains("PID|1||P2^^^&1.2.3&ISO||Muster^Anna") && !pdq.contains("Hans"), pdq);

		// A PIX query for P1 returns the linked identifier X9.
		String pix = send(MSH + "QBP^Q23^QBP_Q21|M4|P|2.5\rQPD|IHE PIX Query|Q2|P1^^^&1.2.3&ISO\rRCP|I\r");
		assertTrue(pix.contains("RSP^K23^RSP_K23") && pix.contains("QAK|Q2|OK") && pix.contains("PID|||X9^^^&9.9&ISO"), pix);

		// A40 merges patients: the MRG segment names P1 as the prior identifier of P2.
		send(MSH + "ADT^A40^ADT_A39|M5|P|2.5\rEVN|A40\rPID|1||P2^^^&1.2.3&ISO||Muster^Anna||19800101|F\rMRG|P1^^^&1.2.3&ISO\r");
		// After the merge, asking for X9 in domain 1.2.3 gives NF.
		pix = send(MSH + "QBP^Q23^QBP_Q21|M6|P|2.5\rQPD|IHE PIX Query|Q3|X9^^^&9.9&ISO|^^^&1.2.3&ISO\rRCP|I\r");
		assertTrue(pix.contains("QAK|Q3|NF"), pix);
	}

	@Test
	void serverDownFails() throws Exception {
		int port;
		// Binding and then closing a loopback socket leaves a port with no listener, so connect is
		// refused and send throws an IOException.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		assertThrows(IOException.class, () -> client(port).send(stl, MSH + "ADT^A01|M1|P|2.5\r", true));
	}
}
