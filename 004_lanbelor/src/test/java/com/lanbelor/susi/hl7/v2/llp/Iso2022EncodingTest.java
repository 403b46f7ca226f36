/*
 * Checks ISO 2022 handling of HL7 text. The charsets named in MSH-18, with defaults taken from
 * system properties, are mapped to Java charsets. EncodingHandler, the LLP decoder and the writer
 * and reader pair must each round-trip a message whose patient name switches to JIS X 0208. System
 * properties set by a test are cleared after it.
 */
package com.lanbelor.susi.hl7.v2.llp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Iso2022EncodingTest {

	@AfterEach
	void clear() {
		System.clearProperty("hl7.encoding");
		System.clearProperty("hl7.alternateCharacterSetHandlingScheme");
	}

	@Test
	void configuredSchemeSwitchesBetweenAsciiAndJis0208() throws Exception {
		System.setProperty("hl7.encoding", "US-ASCII");
		System.setProperty("hl7.alternateCharacterSetHandlingScheme", "ISO 2022-1994");
		// The first repetition of MSH-18 is empty, so the hl7.encoding property supplies US-ASCII,
		// and ISO IR87 maps to X-JIS0208.
		String msg = "MSH|^~\\&|SND||RCV||20240101||ADT^A01|1|P|2.5||||||~ISO IR87\rPID|1||1||山田^太郎\r";
		String msh = LLPUtil.retrieveMSHFromHL7(msg.getBytes(), TmedLowerLayerProtocolTest.stl());
		List<String> charsets = LLPUtil.retrieveJavaCharsetFromMSH(msh, TmedLowerLayerProtocolTest.stl());
		assertEquals(Arrays.asList("US-ASCII", "X-JIS0208"), charsets);

		byte[] bytes = EncodingHandler.encode(msg, charsets, "ISO 2022-1994");
		String text = new String(bytes, "US-ASCII");
		// The escape that switches to JIS X 0208 comes right before the Japanese name, and the
		// escape back to ASCII comes before the segment's carriage return.
		assertEquals(true, text.contains("PID|1||1||\u001b$B"));
		assertEquals(true, text.contains("\u001b(B\r"));
		assertEquals(msg, new TmedLLPDecoder(TmedLowerLayerProtocolTest.stl()).decode(bytes));

		// the same through the writer and the reader
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TmedLLPWriter(out, TmedLowerLayerProtocolTest.stl()).writeMessage(msg);
		assertEquals(msg, new TmedLLPReader(new ByteArrayInputStream(out.toByteArray()), TmedLowerLayerProtocolTest.stl()).getMessage());

		// multi-byte UTF-8 first: the decoded text is no longer than the message
		String utf8 = "MSH|^~\\&|SND||RCV||20240101||ADT^A01|1|P|2.5||||||UNICODE UTF-8~ISO IR87\rPID|1||1||Müller^Jörg\r";
		// The base charset is now UTF-8, where each umlaut takes two bytes, and the decoder must
		// still return exactly the original text.
		bytes = EncodingHandler.encode(utf8, Arrays.asList("UTF-8", "X-JIS0208"), "ISO 2022-1994");
		assertEquals(utf8, new TmedLLPDecoder(TmedLowerLayerProtocolTest.stl()).decode(bytes));
	}

	@Test
	void msh20NamesTheCharsetOfTheWholeMessage() throws Exception {
		// No system properties are set in this test: MSH-20 itself names ISO 2022-1994, and the
		// writer and reader both take the scheme from the message.
		String msg = "MSH|^~\\&|SND||RCV||20240101||ADT^A01|1|P|2.5||||||~ISO IR87||ISO 2022-1994\rPID|1||1||山田^太郎\r";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TmedLLPWriter(out, TmedLowerLayerProtocolTest.stl()).writeMessage(msg);
		byte[] frame = out.toByteArray();
		assertEquals(true, new String(frame, "US-ASCII").contains("\u001b$B"));
		assertEquals(msg, new TmedLLPReader(new ByteArrayInputStream(frame), TmedLowerLayerProtocolTest.stl()).getMessage());
	}
}
