package com.lanbelor.susi.hl7.v2.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.hl7.v2.llp.TmedLLPReader;
import com.lanbelor.susi.hl7.v2.llp.TmedLLPWriter;
import com.lanbelor.translog.log.msg.STL;

import ca.uhn.hl7v2.llp.LLPException;

/**
 * An HL7 v2 client from the configuration (element HL7V2Client, attributes host, port and
 * timeout in milliseconds, default 30000): sends a message over MLLP (004's lower layer protocol)
 * and reads the reply.
 */
public class HL7V2Client extends CodeItem {
	private static final long serialVersionUID = 1L;

	static {
		COBClassModel.instance().addClassDef("HL7V2Client", HL7V2Client.class, "HL7 v2 MLLP client (attributes host, port, timeout)");
	}

	/** Registers the element HL7V2Client in the class model. */
	public static void init() {
	}

	/** The TCP endpoint of the server. */
	public final class TCPE {
		public String host() {
			return getAttrVal("host", "127.0.0.1");
		}

		public int port() {
			return Integer.parseInt(getAttrVal("port").trim());
		}
	}

	public TCPE tcpe() {
		return new TCPE();
	}

	/**
	 * Sends the message MLLP framed and, when a reply is expected, returns the reply text (null
	 * when none came within the timeout; a SocketException when the server closed the connection without one).
	 */
	public String send(STL stl, String message, boolean readReply) throws IOException, LLPException {
		stl.startPart(getClass(), "send");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(tcpe().host(), tcpe().port()), timeout());
			socket.setSoTimeout(timeout());
			stl.debug("HL7V2Client sending to " + tcpe().host() + ":" + tcpe().port());
			new TmedLLPWriter(socket.getOutputStream(), stl).writeMessage(message);
			return readReply ? new TmedLLPReader(socket.getInputStream(), stl).getMessage() : null;
		} finally {
			stl.stopActPart();
		}
	}

	private int timeout() {
		return Integer.parseInt(getAttrVal("timeout", "30000").trim());
	}
}
