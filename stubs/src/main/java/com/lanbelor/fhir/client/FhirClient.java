/*
 * Stand-in for the maker's FHIR client library (outside code, not part of this project): a configured
 * remote FHIR R4 server (attribute url, else the element text) and the client to it, handed on to HAPI's
 * generic client and its interceptors.
 */
package com.lanbelor.fhir.client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IClientInterceptor;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.IHttpRequest;
import ca.uhn.fhir.rest.client.api.IHttpResponse;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;
import ca.uhn.fhir.rest.client.interceptor.AdditionalRequestHeadersInterceptor;
import ca.uhn.fhir.rest.client.interceptor.BearerTokenAuthInterceptor;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;

import java.io.IOException;
import java.util.Map;

public class FhirClient extends SusiResourceImpl {

	private static final long serialVersionUID = 1L;

	public String url() {
		return getAttrVal("url", getValue());
	}

	public IGenericClient createClient() {
		FhirContext ctx = FhirContext.forR4Cached();
		ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
		return ctx.newRestfulGenericClient(url());
	}

	public IGenericClient registerBearerTokenAuthInterceptop(IGenericClient client, String token) {
		client.registerInterceptor(new BearerTokenAuthInterceptor(token));
		return client;
	}

	public IGenericClient registerAdditionRequestHeaderInterceptor(IGenericClient client, Map<String, String> headers, STL stl) {
		AdditionalRequestHeadersInterceptor interceptor = new AdditionalRequestHeadersInterceptor();
		headers.forEach((name, value) -> {
			if (value != null) {
				interceptor.addHeaderValue(name, value);
			}
		});
		client.registerInterceptor(interceptor);
		return client;
	}

	/**
	 * Logs each request (method, URL) and response (status, body) to the transaction log under the name.
	 */
	public IGenericClient registerCustomClientInterceptor(IGenericClient client, String name, STL stl) {
		client.registerInterceptor(new IClientInterceptor() {
			@Override
			public void interceptRequest(IHttpRequest request) {
				stl.addRequestContent(new STLContentString(request.getHttpVerbName() + " " + request.getUri(), name + " Request"));
			}

			@Override
			public void interceptResponse(IHttpResponse response) throws IOException {
				response.bufferEntity();
				String body;
				try (java.io.Reader r = response.createReader()) {
					java.io.StringWriter w = new java.io.StringWriter();
					r.transferTo(w);
					body = w.toString();
				} catch (Exception e) {
					body = "";
				}
				stl.addResponseContent(new STLContentString("HTTP " + response.getStatus() + "\n" + body, name + " Response"));
			}
		});
		return client;
	}
}
