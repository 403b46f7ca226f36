/*
 * Checks the PPRL attribute encoders against an encoder resource written to a temporary
 * configuration. String attributes turn values into n-gram Bloom filter bit vectors, printed in
 * Base64 or as a bit string, and date attributes turn dates into keyed, shifted HL7 dates.
 * loadConfiguration must run first, as attr looks each attribute up by key in the loaded resource.
 */
package com.lanbelor.hl7.v3.handler.pprl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.codesystem.model.CS;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.resource.SusiResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.BitSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PPRL encodings as PPRLEncoderHandler builds them from its encoder resource. */
class PPRLAttributeTest {

	static SusiResource encoder;

	@BeforeAll
	static void loadConfiguration(@TempDir Path dir) throws Exception {
		COBClassModelSusi.init();
		Path cfg = dir.resolve("pprltest.xml");
		// family and familyBits set no n-gram, length or hash options, and the assertions below
		// expect trigrams in 128 bits; given asks for bigrams, 64 bits and two named hash
		// functions; birthTime and birthTime2 differ only in their secret key.
		Files.writeString(cfg, "<SusiCfg key='pprltest'><Resource key='encoder'>"
				+ "<Resource key='family' xpath='//hl7v3:family'/>"
				+ "<Resource key='familyBits' xpath='//hl7v3:family' base64Output='false'/>"
				+ "<Resource key='given' xpath='//hl7v3:given' nGramTokenLength='2' bitVectorLength='64'>"
				+ "<SHA1HashFunction key='hashFunction1'/><MD5HashFunction key='hashFunction2'/></Resource>"
				+ "<Resource key='birthTime' xpath='//hl7v3:birthTime/@value' isDate='true' secretKey='s3cret' algorithm='HmacSHA256'/>"
				+ "<Resource key='birthTime2' xpath='//hl7v3:birthTime/@value' isDate='true' secretKey='other' algorithm='HmacSHA256'/>"
				+ "</Resource></SusiCfg>");
		// CS.load returns the whole SusiCfg, so the encoder is found among the root's children by
		// key.
		encoder = CS.load(cfg).root().getChilds().stream().map(SusiResource.class::cast).filter(r -> "encoder".equals(r.getKey())).findFirst().get();
	}

	static SusiResource attr(String key) {
		return encoder.filter().resource(key);
	}

	@Test
	void nameGivesABloomFilterOfItsTrigrams() throws Exception {
		PlainStringAttribute b64 = new PlainStringAttribute(attr("family"));
		PlainStringAttribute bits = new PlainStringAttribute(attr("familyBits"));
		assertEquals("//hl7v3:family", b64.getXpath());

		String maria = b64.encode("Maria");
		assertEquals(maria, b64.encode("Maria"));
		assertNotEquals(maria, b64.encode("Carlos"));

		// the bit string and the Base64 form carry the same 128-bit vector; 3 trigrams set at most 6 bits
		String bitString = bits.encode("Maria");
		assertEquals(128, bitString.length());
		// BitSet.valueOf reads bytes little-endian, bit i being bit i % 8 of byte i / 8; character
		// i of the bit string must match that bit.
		BitSet fromBase64 = BitSet.valueOf(Base64.getDecoder().decode(maria));
		for (int i = 0; i < 128; i++)
			assertEquals(bitString.charAt(i) == '1', fromBase64.get(i), "bit " + i);
		// Maria gives the trigrams Mar, ari and ria; hash collisions can set fewer bits than
		// expected, but never none.
		long set = bitString.chars().filter(c -> c == '1').count();
		assertTrue(set >= 1 && set <= 6, bitString);

		// a value shorter than one n-gram has no tokens: empty vector
		assertEquals("0".repeat(128), bits.encode("Al"));
		// null passes through as null, not as an empty vector.
		assertEquals(null, b64.encode(null));
	}

	@Test
	void configuredHashFunctionsAndLengthsAreUsed() throws Exception {
		String given = new PlainStringAttribute(attr("given")).encode("Maria");
		BitSet v = BitSet.valueOf(Base64.getDecoder().decode(given));
		// length() is the highest set bit plus one, so the whole vector fits into the configured
		// 64 bits.
		assertTrue(v.length() <= 64, given);
		// 4 bigrams, 2 hash functions
		assertTrue(v.cardinality() >= 1 && v.cardinality() <= 8, given);
		// Other n-gram length, vector length and hashes give the same name a different encoding.
		assertNotEquals(given, new PlainStringAttribute(attr("family")).encode("Maria"));
	}

	@Test
	void dateIsAKeyedDayOffsetAsHL7Date() throws Exception {
		DateAttribute date = new DateAttribute(attr("birthTime"));
		// The result must be eight digits that parse as a real calendar date, and change with the
		// input day and with the secret key.
		String d = date.encode("19800101");
		assertEquals(d, date.encode("19800101"));
		assertTrue(d.matches("\\d{8}"), d);
		LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE);
		assertNotEquals(d, date.encode("19800102"));
		assertNotEquals(d, new DateAttribute(attr("birthTime2")).encode("19800101"));

		// A missing key or an unknown MAC algorithm is rejected with IllegalArgumentException when
		// encoding.
		assertThrows(IllegalArgumentException.class, () -> new DateAttribute("//x", null, "HmacSHA256").encode("19800101"));
		assertThrows(IllegalArgumentException.class, () -> new DateAttribute("//x", "k", "NoSuchMac").encode("19800101"));
	}
}
