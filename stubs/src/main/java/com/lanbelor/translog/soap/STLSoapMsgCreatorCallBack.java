/*
 * Stand-in for the maker's transaction log library (outside code): logs each SOAP message
 * SoapMessageCreator builds in the transaction log, as content when logContent is set.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.soap.SoapMessageCreatorCallBack;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

public class STLSoapMsgCreatorCallBack implements SoapMessageCreatorCallBack {

	private final STL stl;
	private final boolean logContent;
	private final String description;

	/** description: of the content; null gives "created SOAP message". */
	public STLSoapMsgCreatorCallBack(STL stl, boolean logContent, String description) {
		this.stl = stl;
		this.logContent = logContent;
		this.description = description != null ? description : "created SOAP message";
	}

	@Override
	public void soapMessageCreated(SOAPMessage message) throws Exception {
		if (!logContent) {
			stl.debug(description);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		stl.addContent(STLLevel.DEBUG, new STLContentByteArray(out.toByteArray(), description));
	}
}
