package com.lanbelor.audit.client;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 
 *         This class contains some utils methods used by the Audit Trail Client
 *         SDK
 * 
 * 
 */
public final class AuditClientUtils {

	private static final Logger L = LogManager
			.getLogger(AuditClientUtils.class);

	private AuditClientUtils() {

	}

	/**
	 * Take a String content that, supposedly, is an XML file and try to parse
	 * it with SAX
	 * 
	 * @param content
	 *            the String to parse
	 * @return true or false if the string can be correctly parsed as XML by SAX
	 */

	public static boolean checkForValidXML(String content) {
		// Any failure, whether null content, an unsupported parser feature or malformed markup, is
		// logged and reported as false. Nothing propagates to the caller.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities while checking the content
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			SAXParser saxParser = factory.newSAXParser();

			// The handler only logs element names. Parsing is the check itself, so any content
			// that parses to the end returns true.
			DefaultHandler handler = new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					L.debug("In startElement with localName: " + localName);
				}
			};

			Reader reader = new StringReader(content);
			InputSource is = new InputSource(reader);
			is.setEncoding("UTF-8");
			saxParser.parse(is, handler);
			return true;

		} catch (Throwable err) {
			L.error("File is not a valid XML", err);
			return false;
		}
	}

	/**
	 * Convert the DOM XML representation into a String one
	 * 
	 * @param XMLasDocument
	 *            The DOM representation of the XML file
	 * @return the String representation of the XML file
	 */

	public static String fromXMLtoString(Document XMLasDocument)
			throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		OutputFormat format = new OutputFormat();
		format.setIndenting(false);

		XmlSerializer serializer = new XmlSerializer();
		serializer.serialize(XMLasDocument, os, format);

		// The bytes are decoded with the platform default charset, so the string matches the
		// serialized bytes only when that charset can represent them.
		return os.toString();
	}

	/**
	 * Open an InputStream on the File passed as parameter and return it's byte
	 * array content
	 * 
	 * @param file
	 *            the File to open on byte buffer and whose byte buffer has to
	 *            be returned
	 * @return an array of byte that represents the byte buffer related to the
	 *         File passed as parameter
	 * @throws IOException
	 *             if something goes wrong during the operations
	 */

	public static byte[] getBytesFromFile(File file) throws IOException {

		// Null is rejected before any stream is opened, so nothing needs closing on this path.
		if (file == null) {

			throw new IllegalArgumentException("No file passed to read");
		}

		FileInputStream fis = new FileInputStream(file);

		try {

			FileChannel fc = fis.getChannel();

			// The file length is read once and sizes the buffer. A 10-byte file gives a 10-byte
			// buffer and 10 copied bytes; an empty file gives an empty array.
			int sz = (int) file.length();

			ByteBuffer bb = ByteBuffer.allocate(sz);

			fc.read(bb);

			// flip sets the limit to the bytes read and moves the position back to 0, so the loop
			// reads from the start.
			bb.flip();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			for (int i = 0; i < sz; i++) {

				baos.write(bb.get());
			}

			return baos.toByteArray();

		} finally {

			// Closing the stream also closes its channel, on success and on exception alike.
			fis.close();
		}
	}
}
