package com.lanbelor.hl7v3.clients;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;

/**
 * Logs the SOAP messages of a V3Client to a transaction log: each request and response as content,
 * by default the HL7 v3 message id (root^extension) as index id, and hands each message to an
 * optional consumer (the message and true for a request, false for a response).
 */
public class SoapLoggingHandler {
	private STL logger;
	private String loggingContext;
	private boolean indexIds = true;
	private BiConsumer<SOAPMessage, Boolean> loggingConsumer;

	public void setLogger(STL logger) {
		this.logger = logger;
	}

	public void setLoggingContext(String loggingContext) {
		this.loggingContext = loggingContext;
	}

	public void setIndexIds(boolean indexIds) {
		this.indexIds = indexIds;
	}

	public void setLoggingConsumer(BiConsumer<SOAPMessage, Boolean> loggingConsumer) {
		this.loggingConsumer = loggingConsumer;
	}

	void log(SOAPMessage msg, boolean request) throws Exception {
		if (logger != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			STLContentString content = new STLContentString(out.toString(StandardCharsets.UTF_8),
					(loggingContext != null ? loggingContext + " " : "") + (request ? "request" : "response"));
			if (request)
				logger.addRequestContent(content);
			else
				logger.addResponseContent(content);
			Element root = V3Client.bodyRoot(msg);
			if (indexIds && root != null) {
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "id".equals(n.getLocalName())) {
						String ext = ((Element) n).getAttribute("extension");
						logger.addIndexIDs(((Element) n).getAttribute("root") + (ext.isEmpty() ? "" : "^" + ext));
						break;
					}
				}
			}
		}
		if (loggingConsumer != null)
			loggingConsumer.accept(msg, request);
	}
}
