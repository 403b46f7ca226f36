/*
 * Stand-in for the maker's service framework ("susi"): a web service endpoint from the configuration
 * (attribute url, else the element text).
 */
package com.lanbelor.susi.core.resource.cfg;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class WSEImpl extends SusiResourceImpl implements WSE {
	private static final long serialVersionUID = 1L;

	@Override
	public String url() {
		return getAttrVal("url", getValue());
	}

	@Override
	public URL URL() {
		try {
			return new URL(url());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("bad url '" + url() + "' in " + buildCfgHierarchyInfo(), e);
		}
	}

	/** The JVM's default TLS context (key and trust stores from the javax.net.ssl.* system properties). */
	@Override
	public SSLContext sslConfig(SSLConfigType type) {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String cfgKey() {
		return buildCfgHierarchyInfo();
	}

	@Override
	public String toString() {
		return getKey() + "(" + url() + ")";
	}
}
