/*
 * Gets an NHS access token. obtainBearerToken builds a fresh signed JWT through signedJwt, posts
 * it as a client-credentials form to the configured token URL and returns access_token from the
 * JSON reply. privateKey rereads the PEM file each time a JWT is signed.
 */
package com.lanbelor.uk.nhs.auth.request;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.uk.nhs.auth.configuration.NHSAuthTokenCfgImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * NHS API platform signed-JWT client-credentials flow: an RS512 JWT (iss = sub = API key, aud = token URL,
 * jti, 5 minute exp, kid header) is posted to the token URL, which answers the access token.
 */
public class NHSAuthTokenRequest {

	static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

	private NHSAuthTokenRequest() {
	}

	public static String obtainBearerToken(NHSAuthTokenCfgImpl cfg, STL stl) throws Exception {
		// Each call signs a new JWT with its own random jti and a new expiry.
		String jwt = signedJwt(cfg);
		// URLEncoder turns the colons of the assertion type into %3A; the base64url JWT uses only
		// letters, digits, '-', '_' and '.', which it leaves unchanged.
		String form = "grant_type=client_credentials&client_assertion_type=" + URLEncoder.encode(JWT_BEARER, StandardCharsets.UTF_8)
				+ "&client_assertion=" + URLEncoder.encode(jwt, StandardCharsets.UTF_8);
		stl.debug("requesting NHS access token from " + cfg.tokenUrl());

		// The same tokenUrl also fills the aud claim in signedJwt.
		HttpURLConnection con = (HttpURLConnection) new URL(cfg.tokenUrl()).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		String body;
		// Statuses of 400 and above are read from the error stream; that stream can be null, which
		// gives an empty body for the exception message.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Any status other than 200, including other 2xx codes, throws with the body text.
		if (status != 200) {
			throw new IOException("NHS token request to " + cfg.tokenUrl() + " failed: HTTP " + status + " " + body);
		}
		// JSONObject.getString throws if the reply has no access_token.
		return new JSONObject(body).getString("access_token");
	}

	static String signedJwt(NHSAuthTokenCfgImpl cfg) throws Exception {
		// JWT segments are base64url without '=' padding.
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		JSONObject header = new JSONObject().put("alg", "RS512").put("typ", "JWT").put("kid", cfg.kid());
		JSONObject claims = new JSONObject().put("iss", cfg.apiKey()).put("sub", cfg.apiKey()).put("aud", cfg.tokenUrl())
				.put("jti", UUID.randomUUID().toString()).put("exp", System.currentTimeMillis() / 1000 + 300);
		String signingInput = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
		// SHA512withRSA is the JCA name for the RS512 algorithm declared in the header.
		Signature sig = Signature.getInstance("SHA512withRSA");
		sig.initSign(privateKey(cfg.privateKeyFile()));
		sig.update(signingInput.getBytes(StandardCharsets.US_ASCII));
		return signingInput + "." + b64.encodeToString(sig.sign());
	}

	private static PrivateKey privateKey(String pemFile) throws Exception {
		// Only the PKCS#8 armor lines are stripped, then all whitespace; a file with another PEM
		// label keeps its armor text and Base64 decoding throws.
		String pem = Files.readString(Paths.get(pemFile), StandardCharsets.US_ASCII)
				.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}
}
