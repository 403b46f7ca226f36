/*
 * Stand-in for the maker's transaction log library (outside code): writes a SOAP 1.2 message to
 * bytes (UTF-8), optionally indented and with an XML declaration.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SoapSerializer_12 {

	private final STL stl;

	public SoapSerializer_12(STL stl) {
		this.stl = stl;
	}

	public byte[] serialize(SOAPMessage msg, boolean indent, boolean xmlDeclaration) throws Exception {
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(msg.getSOAPPart()), new StreamResult(out));
		stl.debug("SoapSerializer_12: " + out.size() + " bytes");
		return out.toByteArray();
	}
}
