/*
 * Stand-in for the maker's security library (outside code, not part of this project): enveloped
 * XML signatures, made with the JDK's javax.xml.crypto.dsig.
 */
package com.lanbelor.security.signature.xml;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;

public class XMLDigitalSignature {

	/**
	 * Signs a copy of doc with an enveloped signature (SHA-256 digest over the whole document,
	 * inclusive C14N) appended to its document element; KeyInfo carries the certificate chain.
	 *
	 * @param algorithm the signature method URI
	 */
	public Document envelopedSignature(X509Certificate[] chain, PrivateKey key, Document doc, String algorithm)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyException, MarshalException,
			XMLSignatureException {
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null,
				null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(algorithm, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(chain))));
		Document signed = (Document) doc.cloneNode(true);
		fac.newXMLSignature(si, ki).sign(new DOMSignContext(key, signed.getDocumentElement()));
		return signed;
	}
}
