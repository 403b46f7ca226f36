/*
 * Stand-in for the maker's service framework ("susi"): posts a SOAP message over HTTP and reads the
 * SOAP answer (null for an empty 2xx answer), over TLS with a given context.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public final class SoapPoster {
	private SoapPoster() {
	}

	public static SOAPMessage post(URL url, SOAPMessage rq, SusiHttpSoapVersion version, String action, Integer connectTimeout,
			Integer readTimeout) throws IOException, SOAPException {
		return post(url, rq, version, action, connectTimeout, readTimeout, null);
	}

	/** The same over TLS with the given context for an https URL (null: the JVM's default). */
	public static SOAPMessage post(URL url, SOAPMessage rq, SusiHttpSoapVersion version, String action, Integer connectTimeout,
			Integer readTimeout, SSLContext ssl) throws IOException, SOAPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rq.writeTo(out);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (ssl != null && con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(ssl.getSocketFactory());
		}
		con.setConnectTimeout(connectTimeout != null ? connectTimeout : 10000);
		con.setReadTimeout(readTimeout != null ? readTimeout : 60000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		if (version == SusiHttpSoapVersion.SOAP1_2) {
			con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8" + (action != null ? "; action=\"" + action + "\"" : ""));
		} else {
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + (action != null ? action : "") + "\"");
		}
		try (OutputStream os = con.getOutputStream()) {
			os.write(out.toByteArray());
		}
		int status = con.getResponseCode();
		byte[] body;
		try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream()) {
			body = in == null ? new byte[0] : in.readAllBytes();
		}
		String ct = con.getContentType();
		if (body.length == 0 || ct == null || !(ct.contains("xml"))) {
			if (status / 100 == 2 && body.length == 0) {
				return null;
			}
			throw new IOException("HTTP " + status + " without SOAP answer from " + url);
		}
		MimeHeaders mh = new MimeHeaders();
		mh.addHeader("Content-Type", ct);
		SOAPMessage rsp = SusiSoapTransactionData.messageFactory(SusiSoapTransactionData.versionOf(ct)).createMessage(mh, new ByteArrayInputStream(body));
		rsp.getSOAPBody();
		return rsp;
	}
}
