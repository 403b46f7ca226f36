package com.lanbelor.hl7v3.mapping.v2v3.updater;

import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.Pair;
import com.lanbelor.hl7v3.util.JaxbTree;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Changes fields of a mapped HL7 v3 message given by XPath, e.g.
 * (/PRPA_IN201301UV02/sender/device/id/@root, 1.2.3).
 */
public class XPathUpdater {

	/**
	 * Sets each value at the nodes its XPath selects (attributes and elements, without namespace
	 * prefixes); XPaths that select nothing change nothing. The message is changed in place.
	 */
	public static <T extends Message> void postProcessMessage(T msg, List<Pair<String, String>> updatableFields) throws MappingException {
		if (msg == null || updatableFields == null || updatableFields.isEmpty())
			return;
		try {
			StringWriter xml = new StringWriter();
			MarshallerProvider.getPixManagerMarshaller().marshal(msg, xml);
			// read without namespaces so that the XPaths need no prefixes
			Document document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.toString())));
			XPath xpath = XPathFactory.newDefaultInstance().newXPath();
			for (Pair<String, String> field : updatableFields) {
				NodeList nodes = (NodeList) xpath.evaluate(field.getFirst(), document, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ATTRIBUTE_NODE)
						node.setNodeValue(field.getSecond());
					else
						node.setTextContent(field.getSecond());
				}
			}
			StringWriter updated = new StringWriter();
			TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(document), new StreamResult(updated));
			Object result = MarshallerProvider.getPixManagerUnmarshaller().unmarshal(new StringReader(updated.toString()));
			JaxbTree.copyFields(result, msg);
		}
		catch (Exception e) {
			throw new MappingException("The message could not be updated", e);
		}
	}
}
