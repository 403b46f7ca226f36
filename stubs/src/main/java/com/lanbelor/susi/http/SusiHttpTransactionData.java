/*
 * Stand-in for the maker's service framework ("susi"): the data of a transaction that came in over
 * HTTP (the request bytes and headers).
 */
package com.lanbelor.susi.http;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;

public class SusiHttpTransactionData extends SusiTransactionData {
	public enum SusiHttpSoapVersion {
		SOAP1_1, SOAP1_2
	}

	/** The raw request. */
	public static class InputData {
		private final byte[] data;

		InputData(byte[] data) {
			this.data = data;
		}

		public byte[] data() {
			return data;
		}
	}

	/** The HTTP request the transaction came with. */
	public static class HttpRq {
		private final String url;

		public HttpRq(String url) {
			this.url = url;
		}

		public StringBuffer getRequestURL() {
			return new StringBuffer(url);
		}
	}

	/** The HTTP request's client. */
	public static class HttpRqContent {
		private final String remoteAddr;
		private final String remoteHost;

		public HttpRqContent(String remoteAddr, String remoteHost) {
			this.remoteAddr = remoteAddr;
			this.remoteHost = remoteHost;
		}

		public String getRemoteAddr() {
			return remoteAddr;
		}

		public String getRemoteHost() {
			return remoteHost;
		}
	}

	private final InputData inputData;
	private HttpRq httpRq;
	private final String contentType;
	private HttpRqContent httpRqContent = new HttpRqContent(null, null);

	public SusiHttpTransactionData(byte[] data, String contentType) {
		this.inputData = new InputData(data);
		this.contentType = contentType;
	}

	public InputData inputData() {
		return inputData;
	}

	public String contentType() {
		return contentType;
	}

	public HttpRq httpRq() {
		return httpRq;
	}

	public void httpRq(HttpRq httpRq) {
		this.httpRq = httpRq;
	}

	public HttpRqContent httpRqContent() {
		return httpRqContent;
	}

	public void httpRqContent(HttpRqContent content) {
		this.httpRqContent = content;
	}
}
