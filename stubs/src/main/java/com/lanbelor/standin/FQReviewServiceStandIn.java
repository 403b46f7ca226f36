/*
 * Stand-in for the forward-queue review web service, an outside server that can't be had: a SOAP
 * endpoint on 127.0.0.1 that stores each review it gets and answers the key it gave it.
 */
package com.lanbelor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FQReviewServiceStandIn implements AutoCloseable {

	public static final String NS = "urn:lanbelor:fq:review";

	private final HttpServer server;
	/** The reviews stored so far; the key of review i is i + 1. Codes are kept as "code|codeSystem|text" joined by ",". */
	private final List<Map<String, String>> reviews = new CopyOnWriteArrayList<>();

	/** Binds 127.0.0.1 on the given port (0: a free one). */
	public FQReviewServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public URL url() throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/fqreview");
	}

	public List<Map<String, String>> reviews() {
		return reviews;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized int store(Element review) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (Node n = review.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = n.getLocalName();
			if ("code".equals(name)) {
				String code = child((Element) n, "code") + "|" + child((Element) n, "codeSystem") + "|" + child((Element) n, "text");
				fields.merge("codes", code, (a, b) -> a + "," + b);
			} else
				fields.put(name, n.getTextContent());
		}
		reviews.add(fields);
		return reviews.size();
	}

	private static String child(Element e, String name) {
		NodeList l = e.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document rq = dbf.newDocumentBuilder().parse(in);
			NodeList l = rq.getElementsByTagNameNS(NS, "review");
			if (l.getLength() != 1)
				throw new IllegalArgumentException("no review in the request");
			answer = "<pk xmlns=\"" + NS + "\">" + store((Element) l.item(0)) + "</pk>";
			answer = "<insertReviewForPkResponse xmlns=\"" + NS + "\">" + answer + "</insertReviewForPkResponse>";
		} catch (Exception e) {
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
