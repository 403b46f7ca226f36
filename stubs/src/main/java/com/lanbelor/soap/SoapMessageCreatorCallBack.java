/*
 * Stand-in for the maker's SOAP library (outside code): told of each SOAP message SoapMessageCreator
 * builds (e.g. to log it).
 */
package com.lanbelor.soap;

import javax.xml.soap.SOAPMessage;

public interface SoapMessageCreatorCallBack {

	void soapMessageCreated(SOAPMessage message) throws Exception;
}
