package com.lanbelor.hl7.v3.handler.pprl;

import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.generalpurpose.utils.hl7.datetime.DataTypeException;
import com.lanbelor.susi.core.resource.SusiResource;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.GregorianCalendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DateAttribute extends EncodableAttribute {
	// Fixed Start Date
	private static final LocalDate START_OF_THE_CENTURY = LocalDate.of(1900, 1, 1);
	/**
	 * Span from 1900-01-01 to 2000-01-01: 100 years with 24 leap days (1900 is not a leap year),
	 * so 36524 days.
	 */
	private static final long CENTURY_NUMBER_OF_DAYS = START_OF_THE_CENTURY.until(LocalDate.of(2000, 1, 1),
			ChronoUnit.DAYS);
	private String secretKey;
	private String algorithm;

	public DateAttribute(String xpath, String secretKey, String algorithm) {
		super(xpath);
		this.secretKey = secretKey;
		this.algorithm = algorithm;
	}

	public DateAttribute(SusiResource susiResource) {
		super(susiResource.getAttrVal("xpath"));
		this.secretKey = susiResource.getAttrVal("secretKey");
		this.algorithm = susiResource.getAttrVal("algorithm");
	}

	@Override
	public String encode(String value) {
		// Checked here rather than in the constructors, so an attribute with a missing key or
		// algorithm can be loaded and only fails when it first encodes a value.
		if (secretKey == null || algorithm == null)
			throw new IllegalArgumentException("Both Key and Algorithm can not be NULL!");
		try {
			return encodeHL7Date(value, secretKey, algorithm);
		} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | DataTypeException e) {
			throw new IllegalArgumentException("An error happened when encoding the attribute", e);
		}

	}

	private static String encodeHL7Date(String value, String key, String algorithm)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, DataTypeException {
		int hash = hmac(key, algorithm, value);

		// The remainder keeps the sign of hash, so the offset runs from -36523 to 36523. For
		// example, a hash of 40000 gives 3476 days, which is 1909-07-09.
		long numberOfDays = hash % CENTURY_NUMBER_OF_DAYS;

		LocalDate date = START_OF_THE_CENTURY.plus(numberOfDays, ChronoUnit.DAYS);

		// Midnight is taken in the JVM's default time zone, so the calendar carries that zone into
		// CommonTS.
		GregorianCalendar calendar = GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault()));

		CommonTS ts = new CommonTS();
		ts.setDatePrecision(calendar);
		return ts.getValue();
	}

	/**
	 * The key string is used as its UTF-8 bytes, and Mac.getInstance fails with
	 * NoSuchAlgorithmException for an algorithm name the JCA providers do not offer.
	 */
	private static int hmac(String key, String algorithm, String input)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);

		Mac mac = Mac.getInstance(secret_key.getAlgorithm());
		mac.init(secret_key);
		byte[] result = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
		// Signum 1 reads the MAC bytes as an unsigned number. intValue then keeps only its low 32
		// bits, which are the last four bytes, so the result can still be negative.
		BigInteger number = new BigInteger(1, result);
		return number.intValue();
	}

}
