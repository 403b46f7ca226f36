/*
 * Stand-in for the maker's service host ("susi"): loads a configuration file, initialises the class
 * models it names (root attribute classModels, comma separated class names, each loaded and its
 * static init() called), starts every service of it and serves each at
 * http://127.0.0.1:PORT/<service key>: a POST is a SOAP transaction, GET .../alive the alive check.
 * Start: SusiHost <configuration file> [port] (default port: root attribute port, else 8080).
 */
package com.lanbelor.susi.host;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

/**
 * Loads a configuration and serves its services over HTTP on 127.0.0.1. start binds the port,
 * publishes it and the configuration directory as system properties, and initialises the named
 * class models. It then collects the services found by walking the configuration tree (without
 * descending into a service) and starts them. On any failure it closes the host and rethrows.
 * handle routes a request by its first path segment to that service's SOAP transaction or alive
 * check.
 */
public final class SusiHost implements AutoCloseable {
	private final Map<String, SusiBaseServiceImpl> services = new LinkedHashMap<>();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private SusiHost(HttpServer server) {
		this.server = server;
	}

	/**
	 * Binds 127.0.0.1:port (0: a free port), sets the system properties susi.port (the bound port) and
	 * susi.cfg.dir (the configuration's directory) for use as ${...} in the configuration, loads it,
	 * starts its services and serves them.
	 */
	public static SusiHost start(Path cfgFile, int port) throws Throwable {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		SusiHost host = new SusiHost(server);
		try {
			System.setProperty("susi.port", String.valueOf(server.getAddress().getPort()));
			System.setProperty("susi.cfg.dir", cfgFile.toAbsolutePath().getParent().toString());
			COBClassModelSusi.init();
			for (String m : rootAttribute(cfgFile, "classModels").split(",")) {
				if (!m.isBlank()) {
					Class.forName(m.trim()).getMethod("init").invoke(null);
				}
			}
			host.collect(CS.load(cfgFile).root());
			for (SusiBaseServiceImpl s : host.services.values()) {
				s.start();
			}
		} catch (Throwable e) {
			host.close();
			throw e;
		}
		server.createContext("/", host::handle);
		server.setExecutor(host.executor);
		server.start();
		return host;
	}

	/** An attribute of the configuration file's root element ("" when it is absent). */
	private static String rootAttribute(Path cfgFile, String name) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder().parse(cfgFile.toFile()).getDocumentElement().getAttribute(name);
	}

	private void collect(CodeObject cob) {
		for (CodeObject c : cob.getChilds()) {
			if (c instanceof SusiBaseServiceImpl) {
				services.put(c.getKey(), (SusiBaseServiceImpl) c);
			} else {
				collect(c);
			}
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public SusiBaseServiceImpl service(String key) {
		return services.get(key);
	}

	@Override
	public void close() {
		try {
			server.stop(0);
		} catch (IllegalStateException notStarted) {
			// nothing to stop
		}
		executor.shutdownNow();
		for (SusiBaseServiceImpl s : services.values()) {
			try {
				s.stop();
			} catch (Throwable e) {
				Logger.getLogger(SusiHost.class.getName()).log(Level.WARNING, "stop of " + s.getKey() + " failed", e);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
			SusiBaseServiceImpl service = services.get(path[0]);
			if (service == null) {
				reply(ex, 404, "text/plain", ("no service " + path[0]).getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(ex.getRequestMethod()) && path.length == 2 && "alive".equals(path[1])) {
				STL stl = service.newStl(STLAction.Action_Transaction);
				SusiBaseServiceImpl.StatusAliveRsp rsp = service.alive(stl, service);
				stl.commitCatched();
				reply(ex, rsp.isAlive() ? 200 : 503, "text/plain", rsp.text().getBytes(StandardCharsets.UTF_8));
			} else if ("POST".equals(ex.getRequestMethod()) && service instanceof SusiSoapService) {
				soap(ex, (SusiSoapService) service);
			} else {
				reply(ex, 405, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void soap(HttpExchange ex, SusiSoapService service) throws Exception {
		byte[] rq = ex.getRequestBody().readAllBytes();
		STL stl = service.newStl(STLAction.Action_Transaction);
		try {
			SusiSoapTransactionData data;
			try {
				data = new SusiSoapTransactionData(rq, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst("SOAPAction"));
				data.soapRqMessage().getSOAPBody();
				data.httpRqContent(new SusiHttpTransactionData.HttpRqContent(ex.getRemoteAddress().getAddress().getHostAddress(),
						ex.getRemoteAddress().getHostString()));
			} catch (Exception e) {
				stl.error("unable to read the SOAP request", e);
				reply(ex, 400, "text/plain", ("no SOAP request: " + e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			data.httpRq(new SusiSoapTransactionData.HttpRq("http://127.0.0.1:" + port() + ex.getRequestURI().getPath()));
			stl.info(service.getKey() + ": " + data.soapVersion() + " request, action " + data.soapActionRqStr());
			SusiSoapTransactionInstance trans = service.newTransaction(stl, data);
			boolean errorPath = service.execute(trans);
			SOAPMessage rsp = trans.data().soapRspMessage();
			if (rsp == null) {
				reply(ex, errorPath ? 500 : 202, "text/plain", new byte[0]);
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			rsp.writeTo(out);
			boolean v12 = data.soapVersion() == SusiSoapTransactionData.SusiHttpSoapVersion.SOAP1_2;
			reply(ex, rsp.getSOAPBody().hasFault() ? 500 : 200, v12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", out.toByteArray());
		} finally {
			stl.commitCatched();
		}
	}

	private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	/** Keeps the log handlers at JVM shutdown, so that the services' stop is still logged. */
	public static class HostLogManager extends java.util.logging.LogManager {
		/**
		 * This empty reset differs from java.util.logging.LogManager.reset, which closes and
		 * removes all handlers and resets the levels. The shutdown hook calls close, so the
		 * handlers stay in place and the log output of the services' stop is not lost.
		 */
		@Override
		public void reset() {
		}
	}

	public static void main(String[] args) throws Throwable {
		if (System.getProperty("java.util.logging.manager") == null) {
			System.setProperty("java.util.logging.manager", HostLogManager.class.getName());
		}
		if (args.length < 1) {
			System.err.println("usage: SusiHost <configuration file> [port]");
			System.exit(2);
		}
		if (System.getProperty("com.lanbelor.translog.level") == null) {
			System.setProperty("com.lanbelor.translog.level", "DEBUG");
		}
		Logger log = Logger.getLogger("com.lanbelor.translog");
		log.setLevel(Level.ALL);
		StreamHandler out = new StreamHandler(System.out, new SimpleFormatter()) {
			@Override
			public synchronized void publish(java.util.logging.LogRecord record) {
				super.publish(record);
				flush();
			}
		};
		out.setLevel(Level.ALL);
		log.addHandler(out);
		log.setUseParentHandlers(false);
		Path cfg = Paths.get(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : -1;
		if (port < 0) {
			String p = rootAttribute(cfg, "port");
			port = p.isEmpty() ? 8080 : Integer.parseInt(p);
		}
		SusiHost host = start(cfg, port);
		Runtime.getRuntime().addShutdownHook(new Thread(host::close));
		System.out.println("serving " + host.services.keySet() + " on http://127.0.0.1:" + host.port() + "/<service>");
	}
}
