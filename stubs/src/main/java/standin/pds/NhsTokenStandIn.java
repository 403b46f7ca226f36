/*
 * Stand-in for the NHS OAuth2 token endpoint (a sign-in service, not part of this project): a plain
 * client-credentials endpoint on 127.0.0.1 that answers a signed-JWT assertion with a bearer token it
 * remembers, so the PDS FHIR stand-in can check it.
 */
package standin.pds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NhsTokenStandIn {

	static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private final HttpServer server;
	private final Set<String> issued = ConcurrentHashMap.newKeySet();

	public NhsTokenStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth2/token", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth2/token";
	}

	public boolean isIssued(String token) {
		return token != null && issued.contains(token);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JSONObject rsp = new JSONObject();
		int status;
		String assertion = form.get("client_assertion");
		// Only the form fields and the assertion's three dot-separated parts are checked; the NHS
		// endpoint also verifies the JWT's signature and claims.
		if (!"POST".equals(ex.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
				|| !JWT_BEARER.equals(form.get("client_assertion_type")) || assertion == null || assertion.split("\\.").length != 3) {
			status = 400;
			rsp.put("error", "invalid_request");
		} else {
			status = 200;
			String token = UUID.randomUUID().toString();
			// Tokens here never expire, whatever expires_in says, unlike NHS tokens.
			issued.add(token);
			rsp.put("access_token", token).put("expires_in", "599").put("token_type", "Bearer");
		}
		byte[] body = rsp.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
