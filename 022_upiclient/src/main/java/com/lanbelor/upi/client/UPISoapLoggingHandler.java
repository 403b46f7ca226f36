package com.lanbelor.upi.client;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;

import java.nio.charset.StandardCharsets;

/** Writes the SOAP messages of a UPI call into the transaction log given (none: not logged). */
public class UPISoapLoggingHandler {

	private STL logger;

	public void setLogger(STL logger) {
		this.logger = logger;
	}

	void log(String title, byte[] soap) {
		if (logger != null)
			logger.addContent(STLLevel.DEBUG, new STLContentString(new String(soap, StandardCharsets.UTF_8), title));
	}
}
