/*
 * Stand-in for the maker's SOAP library (outside code): where and how to address a SOAP message
 * (endpoint, WS-Addressing action, message id, reply-to, fault-to and relates-to; null: none).
 */
package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

public class SoapParameter {

	private final SoapEndpoint endpoint;
	private final String action;
	private final String messageID;
	private final String replyTo;
	private final String faultTo;
	private final String relatesTo;

	public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String replyTo, String faultTo, String relatesTo) {
		this.endpoint = endpoint;
		this.action = action;
		this.messageID = messageID;
		this.replyTo = replyTo;
		this.faultTo = faultTo;
		this.relatesTo = relatesTo;
	}

	public SoapEndpoint getEndpoint() {
		return endpoint;
	}

	public String getAction() {
		return action;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getFaultTo() {
		return faultTo;
	}

	public String getRelatesTo() {
		return relatesTo;
	}
}
