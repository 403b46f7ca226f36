/*
 * Runs an XSLT stylesheet over an HL7 v2 message. The message is encoded to HAPI's XML form,
 * converted to a JDOM tree, moved wholly into the HL7 v2 XML namespace, transformed with Saxon and
 * parsed back into a Message. The result is parsed with the input message's version, so the
 * stylesheet must produce XML that fits that version. The two public entry points differ only in
 * stylesheet type, and the W3C DOM one converts to JDOM first; main is a command-line trial run
 * over fixed file paths.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.PipeParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import net.sf.saxon.TransformerFactoryImpl;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public class HL7Transformer {

    /**
     * One Saxon factory serves all calls, while each call compiles the stylesheet into a new
     * Transformer, so no transformer state is carried from one message to the next.
     */
    private static TransformerFactoryImpl TRANSFORMER_FACTORY = new TransformerFactoryImpl();

    public static Message applyStylesheet(Message hl7Msg, Document stylesheet) throws TransformerException, HL7Exception, JDOMException {
        Document document = toDocument(hl7Msg);
        // Sets namespace for HL7 XML format messages
        setDocumentNamespace(document, "urn:hl7-org:v2xml", null);
        Document res = applyStylesheet(document, stylesheet);
        // Parsing with the source message's version keeps the result on the same HL7 version.
        return toHL7Message(res, hl7Msg.getVersion());
    }

    public static Message applyStylesheet(Message hl7Msg, org.w3c.dom.Document stylesheet) throws TransformerException, HL7Exception, JDOMException {
        return applyStylesheet(hl7Msg, new DOMBuilder().build(stylesheet));
    }

    /**
     * Compiles the stylesheet and collects the transformed output into a JDOM document.
     */
    private static Document applyStylesheet(Document document, Document stylesheet) throws TransformerException {
        Transformer transformer = TRANSFORMER_FACTORY.newTransformer(new JDOMSource(stylesheet));
        JDOMResult result = new JDOMResult();
        transformer.transform(new JDOMSource(document), result);
        Document docResult = result.getDocument();
        return docResult.getDocument();
    }

    private static Document toDocument(Message hl7Msg) throws HL7Exception {
        return new DOMBuilder().build(new DefaultXMLParser().encodeDocument(hl7Msg));
    }

    private static Message toHL7Message(Document document, String version) throws HL7Exception, JDOMException {
        return new DefaultXMLParser().parseDocument(new DOMOutputter().output(document), version);
    }

    /**
     * A null prefix gives an unprefixed default namespace.
     */
    private static void setDocumentNamespace(Document doc, String namespace, String prefix) {
        Namespace ns = null;
        if (prefix == null) {
            ns = Namespace.getNamespace(namespace);
        } else {
            ns = Namespace.getNamespace(prefix, namespace);
        }
        setNamespace(doc.getRootElement(), ns);
    }

    /**
     * Walks the tree depth first, moving each element and its attributes into the namespace; text
     * and other non-element children are left unchanged.
     */
    private static void setNamespace(Element root, Namespace namespace) {
        if (root != null) {
            root.setNamespace(namespace);
            if (root.getAttributes() != null) {
                for (Object obj : root.getAttributes()) {
                    if (obj instanceof Attribute) {
                        Attribute attr = (Attribute) obj;
                        attr.setNamespace(namespace);
                    }
                }
            }
            if (root.getChildren() != null) {
                for (Object obj : root.getChildren()) {
                    if (obj instanceof Element) {
                        Element element = (Element) obj;
                        setNamespace(element, namespace);
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        try {
            SAXBuilder builder = new SAXBuilder();
            Document stylesheet = builder.build("/tmp/hl7_Transformer/myStyle.xsl");
            String msgContent = readHL7File("/tmp/hl7_Transformer/RAD1.txt");
            System.out.println(msgContent);
            PipeParser pipeParser = new PipeParser();
            Message msg = pipeParser.parse(msgContent);
            // Only the stylesheet step is timed, in milliseconds; parsing and printing fall
            // outside the measurement.
            long millis = System.currentTimeMillis();
            Message msg2 = applyStylesheet(msg, stylesheet);
            System.out.println("conversion took " + (System.currentTimeMillis() - millis));
            System.out.println(pipeParser.encode(msg2));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file as one string in which every line ends with a carriage return, the HL7
     * segment separator, so a file with LF or CRLF endings parses the same way.
     */
    private static String readHL7File(String fileName) {
        StringBuffer stringBuffer = new StringBuffer("");
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));

            String line;
            while ((line = in.readLine()) != null) {
                stringBuffer.append(line);
                stringBuffer.append("\r");
            }

            in.close();
        } catch (IOException e) {
            // ignored, what was read so far is returned
        }
        return stringBuffer.toString();
    }
}
