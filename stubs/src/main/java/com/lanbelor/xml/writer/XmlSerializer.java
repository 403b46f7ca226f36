/*
 * Stand-in for the maker's XML writer (outside code, not part of this project): writes a DOM
 * Document as text with the Xerces serializer.
 */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

@SuppressWarnings("deprecation")
public class XmlSerializer {

	/** Writes doc to out in the given format (encoding, indenting, declaration). */
	public void serialize(Document doc, OutputStream out, OutputFormat format) throws IOException {
		new XMLSerializer(out, format).serialize(doc);
	}

	/** doc as a string, in the document's own format. */
	public String serialize(Document doc) throws IOException {
		StringWriter out = new StringWriter();
		new XMLSerializer(out, new OutputFormat(doc)).serialize(doc);
		return out.toString();
	}
}
