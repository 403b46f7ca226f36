/*
 * Stand-in for the maker's transaction log library (outside code): a SOAP message (request or response)
 * kept in the transaction log as text.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

public class STLSoapTxtContent extends STLContent<SOAPMessage> {

	public STLSoapTxtContent(SOAPMessage msg, String description, boolean isRequest) {
		super(msg, description);
	}

	@Override
	protected byte[] write(STL stl) {
		if (getContent() == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			getContent().writeTo(out);
			return out.toByteArray();
		} catch (Exception e) {
			return ("unreadable SOAP message: " + e).getBytes();
		}
	}

	@Override
	public SOAPMessage read(byte[] data) {
		try {
			return MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new IllegalArgumentException("not a SOAP message", e);
		}
	}

	@Override
	public String getType() {
		return "SoapTxt";
	}
}
