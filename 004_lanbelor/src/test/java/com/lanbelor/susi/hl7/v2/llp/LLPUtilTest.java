package com.lanbelor.susi.hl7.v2.llp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.lanbelor.translog.log.msg.STL;

import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;

class LLPUtilTest {

	private final STL stl = TmedLowerLayerProtocolTest.stl();

	@AfterEach
	void clear() {
		System.clearProperty("hl7.encoding");
		System.clearProperty("hl7.alternateEncoding");
		System.clearProperty("hl7.alternateCharacterSetHandlingScheme");
	}

	private static String msh(String msh18, String msh20) {
		return "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|1|P|2.5||||||" + msh18 + "||" + msh20;
	}

	@Test
	void charsetsFromMsh18AndMsh20OrTheConfiguredDefaults() throws Exception {
		System.setProperty("hl7.encoding", "UTF-8");
		assertEquals(Arrays.asList("ISO-8859-1", "ISO-8859-7"), LLPUtil.retrieveJavaCharsetFromMSH(msh("8859/1~8859/7", ""), stl));
		assertEquals(Arrays.asList("UTF-8", "ISO-8859-7"), LLPUtil.retrieveJavaCharsetFromMSH(msh("~8859/7", ""), stl));
		assertEquals(Arrays.asList("ISO-2022-JP"), LLPUtil.retrieveJavaCharsetFromMSH(msh("8859/1", "ISO 2022-1994"), stl));
		assertEquals(Arrays.asList("UTF-8"), LLPUtil.retrieveJavaCharsetFromMSH("MSH|^~\\&|A", stl));
		System.setProperty("hl7.alternateEncoding", "ISO-8859-5");
		assertEquals(Arrays.asList("UTF-8", "ISO-8859-5"), LLPUtil.retrieveJavaCharsetFromMSH(msh("", ""), stl));

		assertEquals("ISO 2022-1994", LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH(msh("", "ISO 2022-1994"), stl));
		assertNull(LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH(msh("", ""), stl));
		System.setProperty("hl7.alternateCharacterSetHandlingScheme", "2.3");
		assertEquals("2.3", LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH(msh("", " "), stl));
	}

	@Test
	void mshIsCutFromTheBytes() throws Exception {
		assertEquals("MSH|^~\\&|A", LLPUtil.retrieveMSHFromHL7("\u000bMSH|^~\\&|A\rPID|1".getBytes(), stl));
		assertThrows(LLPException.class, () -> LLPUtil.retrieveMSHFromHL7("PID|1\r".getBytes(), stl));
	}

	@Test
	void splitGivesEmptyFieldsAsNull() {
		assertArrayEquals(new String[] { "a", null, "b" }, LLPUtil.split("a||b", "|"));
		assertArrayEquals(new String[] { null, "a" }, LLPUtil.split("|a", "|"));
		assertArrayEquals(new String[] { "a" }, LLPUtil.split("a|", "|"));
		assertArrayEquals(new String[0], LLPUtil.split(null, "|"));
	}

	@Test
	void groupNameOfASegment() throws Exception {
		ADT_A01 adt = new ADT_A01();
		assertEquals("INSURANCE", LLPUtil.getGroupName(adt, "IN1"));
		assertNull(LLPUtil.getGroupName(adt, "PID"));
	}

	@Test
	void charsetMapperLookups() {
		assertEquals("UTF-8", CharsetMapper.hl72java("UNICODE"));
		assertEquals("US-ASCII", CharsetMapper.hl72java("ISO IR6"));
		assertEquals("8859/1", CharsetMapper.java2hl7(" iso-8859-1 "));
		assertEquals("ISO_IR 100", CharsetMapper.java2dicom("ISO-8859-1"));
		assertEquals("ISO-8859-7", CharsetMapper.dicom2java("iso_ir 126"));
		assertEquals("8859/2", CharsetMapper.dicom2hl7("ISO_IR 101"));
		assertEquals("ISO_IR 148", CharsetMapper.hl72dicom("8859/9"));
		assertNull(CharsetMapper.hl72java("ISO IR14"));
		assertEquals("ISO-8859-1", CharsetMapper.getjavacharsets()[0]);
		// Thai has no HL7 name; BIG-5 is Chinese, and JIS X 0201 is ISO_IR 13 in DICOM
		assertEquals("BIG5", CharsetMapper.hl72java("BIG-5"));
		assertNull(CharsetMapper.java2hl7("TIS-620"));
		assertEquals("ISO_IR 13", CharsetMapper.java2dicom("JIS_X0201"));
		assertEquals("JIS_X0201", CharsetMapper.dicom2java("ISO_IR 13"));
	}
}
