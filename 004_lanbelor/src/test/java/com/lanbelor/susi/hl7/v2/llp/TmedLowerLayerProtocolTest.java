package com.lanbelor.susi.hl7.v2.llp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.StandardSocketFactory;
import ca.uhn.hl7v2.util.Terser;

public class TmedLowerLayerProtocolTest {

	public static final String ADT = "MSH|^~\\&|SND|FAC|RCV|FAC|20240101120000||ADT^A01^ADT_A01|MSG0001|P|2.5||||||8859/1\r"
			+ "EVN|A01|20240101120000\r"
			+ "PID|1||4711^^^HOSP^MR||Müller^Jÿrgen\r"
			+ "PV1|1|I\r";

	public static STL stl() {
		return new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("test"), STLAction.Action_StartService);
	}

	@Test
	void framesInTheMessageCharsetAndReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TmedLLPWriter(out, stl()).writeMessage(ADT);
		byte[] frame = out.toByteArray();

		byte[] expected = new byte[frame.length];
		expected[0] = 0x0B;
		byte[] body = ADT.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(body, 0, expected, 1, body.length);
		expected[frame.length - 2] = 0x1C;
		expected[frame.length - 1] = 0x0D;
		assertArrayEquals(expected, frame);
		assertTrue(new String(frame, StandardCharsets.ISO_8859_1).contains("Jÿrgen"));

		TmedLLPReader reader = new TmedLLPReader(new ByteArrayInputStream(frame), stl());
		assertEquals(ADT, reader.getMessage());
		assertThrows(SocketException.class, reader::getMessage);
		// the raw read takes the 0xFF of "ÿ" as data too
		assertEquals(ADT, new TmedLLPReader(new ByteArrayInputStream(body), stl()).read());
	}

	@Test
	void readsBig5Text() throws Exception {
		String msg = "MSH|^~\\&|SND|FAC|RCV|FAC|20240101120000||ADT^A01^ADT_A01|MSG0002|P|2.5||||||BIG-5\rPID|1||4711^^^HOSP^MR||王^小明\r";
		byte[] frame = ("\u000b" + msg + "\u001c\r").getBytes("Big5");
		assertEquals(msg, new TmedLLPReader(new ByteArrayInputStream(frame), stl()).getMessage());
	}

	@Test
	void hapiServerAndClientExchangeMessageAndAck() throws Exception {
		ServerSocket[] bound = new ServerSocket[1];
		HapiContext ctx = new DefaultHapiContext();
		ctx.setLowerLayerProtocol(new TmedLowerLayerProtocol(stl()));
		ctx.setSocketFactory(new StandardSocketFactory() {
			@Override
			public ServerSocket createServerSocket() throws IOException {
				bound[0] = new ServerSocket() {
					@Override
					public void bind(SocketAddress any) throws IOException {
						super.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
					}
				};
				return bound[0];
			}
		});
		BlockingQueue<Message> received = new ArrayBlockingQueue<>(1);
		HL7Service server = ctx.newServer(0, false);
		server.registerApplication("*", "*", new ReceivingApplication() {
			@Override
			public Message processMessage(Message msg, Map<String, Object> meta) {
				received.add(msg);
				try {
					return msg.generateACK();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public boolean canProcess(Message msg) {
				return true;
			}
		});
		server.startAndWait();
		try {
			Connection client = ctx.newClient("127.0.0.1", bound[0].getLocalPort(), false);
			Message ack = client.getInitiator().sendAndReceive(ctx.getPipeParser().parse(ADT));
			client.close();

			assertEquals("AA", new Terser(ack).get("/MSA-1"));
			assertEquals("MSG0001", new Terser(ack).get("/MSA-2"));
			Message got = received.poll(5, TimeUnit.SECONDS);
			assertEquals("Jÿrgen", new Terser(got).get("/PID-5-2"));
			assertEquals("Müller", new Terser(got).get("/PID-5-1"));

			// the closed connection ends the server's receiver for it
			long until = System.currentTimeMillis() + 5000;
			while ((!server.getRemoteConnections().isEmpty() || inReader()) && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			assertEquals(List.of(), server.getRemoteConnections());
			assertFalse(inReader());
		} finally {
			server.stopAndWait();
			ctx.close();
		}
	}

	private static boolean inReader() {
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().equals(TmedLLPReader.class.getName()));
	}

	@Test
	void rejectsBrokenFrames() throws Exception {
		byte[] noStart = "xMSH|^~\\&\r\u001c\r".getBytes(StandardCharsets.ISO_8859_1);
		byte[] noEnd = "\u000bMSH|^~\\&\r".getBytes(StandardCharsets.ISO_8859_1);
		byte[] noCr = "\u000bMSH|^~\\&\r\u001cx".getBytes(StandardCharsets.ISO_8859_1);
		for (byte[] bad : new byte[][] { noStart, noEnd, noCr }) {
			assertThrows(LLPException.class,
					() -> new TmedLLPReader(new ByteArrayInputStream(bad), stl()).getMessage());
		}
	}
}
