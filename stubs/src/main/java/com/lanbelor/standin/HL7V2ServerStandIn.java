/*
 * Stand-in for an HL7 v2 server (a PIX/PDQ patient registry reached over MLLP), built on HAPI's
 * served server and bound to 127.0.0.1. It keeps the PID segments of the patients it is sent:
 * ADT^A01/A04/A08 add or replace a patient and are acked, ADT^A40 merges the MRG-1 patient into the
 * PID patient, QBP^Q22 (PDQ) answers RSP^K22 with the patients whose PID fields match the QPD-3
 * parameters (@PID.n.c^value), QBP^Q23 (PIX) answers RSP^K23 with the other identifiers of the
 * patient named in QPD-3 (only those of the QPD-4 domains when given).
 */
package com.lanbelor.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.app.HL7Service;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.protocol.ReceivingApplication;
import ca.uhn.hl7v2.util.DeepCopy;
import ca.uhn.hl7v2.util.StandardSocketFactory;
import ca.uhn.hl7v2.validation.ValidationContext;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

public class HL7V2ServerStandIn implements ReceivingApplication, AutoCloseable {

	private final HapiContext ctx = new DefaultHapiContext();
	private final HL7Service server;
	private final AtomicLong ids = new AtomicLong();
	private ServerSocket serverSocket;
	/** The PID segment of each patient, as received. */
	private final List<String> patients = new ArrayList<>();

	/** Starts the server on 127.0.0.1 and the port (0: a free one, see port()). */
	public HL7V2ServerStandIn(int port) throws InterruptedException {
		ctx.setValidationContext((ValidationContext) ValidationContextFactory.noValidation());
		ctx.setSocketFactory(new StandardSocketFactory() {
			@Override
			public ServerSocket createServerSocket() throws IOException {
				serverSocket = new ServerSocket() {
					@Override
					public void bind(SocketAddress any) throws IOException {
						super.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ((InetSocketAddress) any).getPort()));
					}
				};
				return serverSocket;
			}
		});
		server = ctx.newServer(port, false);
		server.registerApplication("*", "*", this);
		server.startAndWait();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.stopAndWait();
		ctx.close();
	}

	@Override
	public boolean canProcess(Message msg) {
		return true;
	}

	@Override
	public synchronized Message processMessage(Message msg, Map<String, Object> meta) throws HL7Exception {
		try {
			String[] segments = msg.encode().split("\r");
			String[] msh = segments[0].split("\\|", -1);
			String type = field(msh, 9);
			String pid = segment(segments, "PID");
			if (type.startsWith("ADT^A01") || type.startsWith("ADT^A04") || type.startsWith("ADT^A08")) {
				store(pid);
			} else if (type.startsWith("ADT^A40")) {
				String mrg = segment(segments, "MRG");
				patients.removeIf(p -> sharesId(p, field(mrg.split("\\|", -1), 1)));
				store(pid);
			} else if (type.startsWith("QBP^Q22")) {
				return respond(msh, segment(segments, "QPD"), "RSP^K22^RSP_K21", findByDemographics(segment(segments, "QPD")));
			} else if (type.startsWith("QBP^Q23")) {
				return respond(msh, segment(segments, "QPD"), "RSP^K23^RSP_K23", findIds(segment(segments, "QPD")));
			} else {
				return swapped(msg, msg.generateACK(AcknowledgmentCode.AR, new HL7Exception("unsupported message type " + type)));
			}
			return swapped(msg, msg.generateACK());
		} catch (IOException e) {
			throw new HL7Exception(e);
		}
	}

	/** The answer with MSH-3..6 of the message whole, sender and receiver swapped (HAPI's ACK keeps only their first components). */
	private static Message swapped(Message msg, Message answer) throws HL7Exception {
		Segment in = (Segment) msg.get("MSH");
		Segment out = (Segment) answer.get("MSH");
		for (int i = 3; i <= 6; i++) {
			DeepCopy.copy(in.getField(i < 5 ? i + 2 : i - 2, 0), out.getField(i, 0));
		}
		return answer;
	}

	private void store(String pid) throws HL7Exception {
		if (pid == null) {
			throw new HL7Exception("no PID segment");
		}
		String ids = field(pid.split("\\|", -1), 3);
		patients.removeIf(p -> sharesId(p, ids));
		patients.add(pid);
	}

	/** PDQ: the stored PID segments matching every QPD-3 parameter (@PID.field.component^value). */
	private List<String> findByDemographics(String qpd) {
		List<String> found = new ArrayList<>();
		String[] params = field(qpd.split("\\|", -1), 3).split("~");
		for (String p : patients) {
			boolean all = true;
			for (String param : params) {
				String[] nameValue = param.split("\\^", 2);
				String[] path = nameValue[0].replace("@PID.", "").split("\\.");
				String value = field(p.split("\\|", -1), Integer.parseInt(path[0])).split("~")[0];
				for (int i = 1; i < path.length; i++) {
					String[] parts = value.split(i == 1 ? "\\^" : "&", -1);
					int n = Integer.parseInt(path[i]);
					value = n <= parts.length ? parts[n - 1] : "";
				}
				all &= nameValue.length > 1 && value.equalsIgnoreCase(nameValue[1]);
			}
			if (all && params.length > 0 && !params[0].isEmpty()) {
				found.add(p);
			}
		}
		return found;
	}

	/** PIX: a PID with the other identifiers of the patient named in QPD-3 (of the QPD-4 domains when given). */
	private List<String> findIds(String qpd) {
		String[] q = qpd.split("\\|", -1);
		String id = field(q, 3);
		String[] domains = field(q, 4).isEmpty() ? new String[0] : field(q, 4).split("~");
		List<String> found = new ArrayList<>();
		for (String p : patients) {
			if (sharesId(p, id)) {
				List<String> others = new ArrayList<>();
				for (String cx : field(p.split("\\|", -1), 3).split("~")) {
					if (!sameId(cx, id) && (domains.length == 0 || inDomains(cx, domains))) {
						others.add(cx);
					}
				}
				if (!others.isEmpty()) {
					found.add("PID|||" + String.join("~", others));
				}
			}
		}
		return found;
	}

	private Message respond(String[] msh, String qpd, String type, List<String> pids) throws HL7Exception {
		StringBuilder rsp = new StringBuilder("MSH|^~\\&|").append(field(msh, 5)).append('|').append(field(msh, 6)).append('|')
				.append(field(msh, 3)).append('|').append(field(msh, 4)).append('|')
				.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("||").append(type).append('|')
				.append("SI").append(ids.incrementAndGet()).append("|P|2.5\r")
				.append("MSA|AA|").append(field(msh, 10)).append('\r')
				.append("QAK|").append(field(qpd.split("\\|", -1), 2)).append('|').append(pids.isEmpty() ? "NF" : "OK").append('\r')
				.append(qpd).append('\r');
		pids.forEach(p -> rsp.append(p).append('\r'));
		return ctx.getPipeParser().parse(rsp.toString());
	}

	private static String segment(String[] segments, String name) {
		for (String s : segments) {
			if (s.startsWith(name + "|")) {
				return s;
			}
		}
		return null;
	}

	/** Field n of a segment split on '|' (MSH counted as in HL7: MSH-2 is index 1). */
	private static String field(String[] fields, int n) {
		int i = "MSH".equals(fields[0]) ? n - 1 : n;
		return i < fields.length ? fields[i] : "";
	}

	private static boolean sharesId(String pid, String cxList) {
		for (String cx : field(pid.split("\\|", -1), 3).split("~")) {
			for (String other : cxList.split("~")) {
				if (sameId(cx, other)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Same id number and same assigning authority (namespace or universal id). */
	private static boolean sameId(String cx, String other) {
		String[] a = (cx + "^^^^").split("\\^", -1);
		String[] b = (other + "^^^^").split("\\^", -1);
		return !a[0].isEmpty() && a[0].equals(b[0]) && sameAuthority(a[3], b[3]);
	}

	private static boolean inDomains(String cx, String[] domains) {
		String authority = (cx + "^^^^").split("\\^", -1)[3];
		for (String d : domains) {
			if (sameAuthority(authority, (d + "^^^^").split("\\^", -1)[3])) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameAuthority(String a, String b) {
		String[] x = (a + "&&").split("&", -1);
		String[] y = (b + "&&").split("&", -1);
		return (!x[0].isEmpty() && x[0].equals(y[0])) || (!x[1].isEmpty() && x[1].equals(y[1]));
	}

	/** Runs the stand-in on the given port (default 2575) until the process is stopped. */
	public static void main(String[] args) throws Exception {
		HL7V2ServerStandIn standIn = new HL7V2ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2575);
		System.out.println("HL7 v2 server stand-in on 127.0.0.1:" + standIn.port());
		Thread.currentThread().join();
	}
}
