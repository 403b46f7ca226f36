/*
 * Stand-in for the Swiss UPI SPID query web service (eCH-0214), an outside server that can't be had:
 * a SOAP endpoint on 127.0.0.1 that answers searchPerson requests from the persons it holds.
 */
package com.lanbelor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UPIServiceStandIn implements AutoCloseable {

	public static final String ECH_0214 = "http://www.ech.ch/xmlns/eCH-0214/1";
	private static final String[] FIELDS = { "SPID", "vn", "firstName", "officialName", "sex", "dateOfBirth" };

	private final HttpServer server;
	private final List<String[]> persons = new CopyOnWriteArrayList<>();

	/** Binds 127.0.0.1 on the given port (0: a free one). */
	public UPIServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** sex: eCH-0044 code (1 male, 2 female); dateOfBirth: yyyy-MM-dd. */
	public void addPerson(String spid, String vn, String firstName, String officialName, String sex, String dateOfBirth) {
		persons.add(new String[] { spid, vn, firstName, officialName, sex, dateOfBirth });
	}

	public URL url() throws IOException {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/upi");
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		int status = 200;
		String soapNs = "http://schemas.xmlsoap.org/soap/envelope/";
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document rq = dbf.newDocumentBuilder().parse(in);
			soapNs = rq.getDocumentElement().getNamespaceURI();
			NodeList searched = rq.getElementsByTagNameNS(ECH_0214, "searchedPerson");
			if (searched.getLength() != 1)
				throw new IllegalArgumentException("no searchPerson/searchedPerson in the request");
			Element query = (Element) searched.item(0);
			List<String[]> hits = persons.stream().filter(p -> matches(p, query)).collect(Collectors.toList());
			answer = serialize(response(dbf, soapNs, hits));
		} catch (Exception e) {
			status = 500;
			answer = ("<env:Envelope xmlns:env=\"" + soapNs + "\"><env:Body><env:Fault><faultcode>env:Client</faultcode><faultstring>"
					+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></env:Fault></env:Body></env:Envelope>").getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", (soapNs.contains("2003/05") ? "application/soap+xml" : "text/xml") + "; charset=UTF-8");
		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	/** A person matches when every trait the query gives (vn, names ignoring case, sex, birth date) is equal. */
	private static boolean matches(String[] person, Element query) {
		for (int i = 1; i < FIELDS.length; i++) {
			String wanted = text(query, FIELDS[i]);
			if (wanted != null && !(i == 2 || i == 3 ? wanted.equalsIgnoreCase(person[i]) : wanted.equals(person[i])))
				return false;
		}
		return true;
	}

	private static String text(Element parent, String name) {
		NodeList l = parent.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	private static Document response(DocumentBuilderFactory dbf, String soapNs, List<String[]> hits) throws Exception {
		Document d = dbf.newDocumentBuilder().newDocument();
		Element env = (Element) d.appendChild(d.createElementNS(soapNs, "env:Envelope"));
		Element body = (Element) env.appendChild(d.createElementNS(soapNs, "env:Body"));
		Element rsp = (Element) body.appendChild(d.createElementNS(ECH_0214, "response"));
		rsp.setAttribute("minorVersion", "0");
		Element spr = (Element) rsp.appendChild(d.createElementNS(ECH_0214, "content")).appendChild(d.createElementNS(ECH_0214, "searchPersonResponse"));
		Element result = (Element) spr.appendChild(d.createElementNS(ECH_0214, hits.isEmpty() ? "notFound" : hits.size() == 1 ? "found" : "maybeFound"));
		for (String[] p : hits) {
			Element person = (Element) result.appendChild(d.createElementNS(ECH_0214, "personFromUPI"));
			for (String f : new String[] { "vn", "SPID", "firstName", "officialName", "sex", "dateOfBirth" }) {
				String v = p[List.of(FIELDS).indexOf(f)];
				if (v != null)
					person.appendChild(d.createElementNS(ECH_0214, f)).setTextContent(v);
			}
		}
		return d;
	}

	private static byte[] serialize(Document d) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
		return out.toByteArray();
	}

	/** Usage: UPIServiceStandIn port personsFile (lines SPID;vn;firstName;officialName;sex;yyyy-MM-dd). */
	public static void main(String[] args) throws Exception {
		UPIServiceStandIn s = new UPIServiceStandIn(Integer.parseInt(args[0]));
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			List<String> f = new ArrayList<>(List.of(line.split(";", -1)));
			if (f.size() == 6)
				s.addPerson(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5));
		}
		System.out.println("UPI stand-in at " + s.url() + " holding " + s.persons.size() + " persons");
	}
}
