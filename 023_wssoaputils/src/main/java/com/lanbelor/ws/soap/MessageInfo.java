package com.lanbelor.ws.soap;

/**
 * What a SOAP request tells about its parties: the remote address and host, the WS-Addressing
 * ReplyTo, Action, To and MessageID, and the user of its SAML assertion.
 */
public class MessageInfo {

	private final String remoteAddr;
	private final String remoteHost;
	private final String replyTo;
	private final String action;
	private final String to;
	private final String messageId;
	private final String user;

	public MessageInfo(String remoteAddr, String remoteHost, String replyTo, String action, String to,
			String messageId, String user) {
		this.remoteAddr = remoteAddr;
		this.remoteHost = remoteHost;
		this.replyTo = replyTo;
		this.action = action;
		this.to = to;
		this.messageId = messageId;
		this.user = user;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getAction() {
		return action;
	}

	public String getTo() {
		return to;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getUser() {
		return user;
	}
}
