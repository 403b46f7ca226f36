/*
 * Stand-in for the maker's security library (outside code, not part of this project): MD5
 * checksums, computed with the JDK's MessageDigest.
 */
package com.lanbelor.security.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class MD5 {

	/** The MD5 digest of data, Base64 encoded. */
	public String getBase64Encoded(byte[] data) throws NoSuchAlgorithmException {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
	}
}
