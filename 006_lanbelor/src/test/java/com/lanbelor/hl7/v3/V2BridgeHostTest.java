package com.lanbelor.hl7.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.HL7V2ServerStandIn;
import com.lanbelor.susi.host.SusiHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

/** V2ConversionHandler of conf/hl7v3-host.xml (service v2bridge) against the HL7 v2 server stand-in. */
class V2BridgeHostTest {

	@Test
	void pixFeedReachesV2ServerAsA01AndIsAcknowledgedInV3() throws Throwable {
		List<String> received = new CopyOnWriteArrayList<>();
		try (HL7V2ServerStandIn v2 = new HL7V2ServerStandIn(0) {
			@Override
			public synchronized Message processMessage(Message msg, Map<String, Object> meta) throws HL7Exception {
				received.add(msg.encode());
				return super.processMessage(msg, meta);
			}
		}) {
			System.setProperty("v2.server.port", String.valueOf(v2.port()));
			SusiHost host = SusiHost.start(Paths.get("conf/hl7v3-host.xml"), 0);
			try {
				String feed = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml"));
				HttpResponse<String> ack = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.port() + "/v2bridge"))
						.header("Content-Type", "application/soap+xml; charset=utf-8; action=\"urn:hl7-org:v3:PRPA_IN201301UV02\"")
						.POST(HttpRequest.BodyPublishers.ofString(V3HostTest.envelope("urn:uuid:rq-v2", feed))).build(), HttpResponse.BodyHandlers.ofString());
				assertEquals(1, received.size());
				assertTrue(received.get(0).contains("ADT^A01") && received.get(0).contains("Jones^Jim"), received.get(0));
				assertTrue(ack.body().contains("MCCI_IN000002UV01") && ack.body().contains("<typeCode code=\"AA\"/>"), ack.body());
				// acknowledgement points at the request, sender and receiver swapped
				assertTrue(ack.body().contains("extension=\"FEED1\""), ack.body());
				assertTrue(ack.body().matches("(?s).*<sender[^>]*>\\s*<device[^>]*>\\s*<id root=\"1\\.2\\.3\\.8\".*"), ack.body());
			} finally {
				host.close();
				System.clearProperty("v2.server.port");
			}
		}
	}
}
