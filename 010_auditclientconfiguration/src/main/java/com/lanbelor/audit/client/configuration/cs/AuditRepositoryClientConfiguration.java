/*
 * Reads the audit repository client settings from a code system resource and exposes them through
 * ConfigurationInterface. The static block registers this class in the shared class model under
 * CONFIG_NAME, and getInstance then looks up the resource of that name. afterInitCS overrides the
 * resource hook: it copies each attribute into a field, applying its default. Only when signing is
 * on does it also load the signing certificate and key from the key store file. The getters return
 * those fields, so they show the state left by the last afterInitCS.
 */
package com.lanbelor.audit.client.configuration.cs;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audit repository client settings: the resource "AuditRepositoryClientConfig" of the
 * configuration (code system) of that name. Attributes: host, udpport, tcpsport, tcpOverTls,
 * tlsProtocol, ciphersuite (comma separated), myKeystore, myKeystorePassword, myTruststore,
 * useDisruptor, isthrowexception, queueAudits, queueFile, signingAudits, signingAuditsAlgorithm and
 * signingAlias (the key in myKeystore that signs).
 */
public class AuditRepositoryClientConfiguration extends SusiResourceImpl implements ConfigurationInterface {

	private static final long serialVersionUID = 1L;

	public static final String CONFIG_NAME = "AuditRepositoryClientConfig";

	static {
		// Initialises the SUSI class model before this class is added to the shared model
		// instance.
		COBClassModelSusi.init();
		COBClassModel.instance().addClassDef(CONFIG_NAME, AuditRepositoryClientConfiguration.class,
				"Audit Repository Client Configuration");
	}

	private String host;
	private int udpport;
	private int tcpsport;
	private boolean tcpOverTls;
	private String tlsProtocol;
	private List<String> ciphersuite;
	private String myKeystore;
	private String myKeystorePassword;
	private String myTruststore;
	private boolean useDisruptor;
	private boolean isthrowexception;
	private boolean queueAudits;
	private String queueFile;
	private boolean signingAudits;
	private String signingAuditsAlgorithm;
	private X509Certificate signingCertificate;
	private PrivateKey signingKey;

	/**
	 * The settings of the configuration as loaded now (a reload of the configuration gives new
	 * ones).
	 */
	public static AuditRepositoryClientConfiguration getInstance() {
		try {
			// Each call builds a new SUSICfgAccess, so the resource is looked up at call time. A
			// CodeSystemException is rethrown unchecked, with its message kept.
			return new SUSICfgAccess(CONFIG_NAME).cfg().filter().resource(CONFIG_NAME, true);
		} catch (CodeSystemException e) {
			throw new IllegalStateException("Unable to get the AuditRepositoryClientConfiguration: " + e.getMessage(), e);
		}
	}

	@Override
	public void afterInitCS() throws CodeSystemException {
		// The second argument of each getAttrVal* call is the field's default. For example, an
		// absent udpport gives 514 and an absent tcpsport gives 6514.
		host = getAttrVal("host", "127.0.0.1");
		udpport = getAttrValInt("udpport", 514);
		tcpsport = getAttrValInt("tcpsport", 6514);
		tcpOverTls = getAttrValBool("tcpOverTls", false);
		tlsProtocol = getAttrVal("tlsProtocol", "TLSv1.2");
		String suites = getAttrVal("ciphersuite");
		// Null or blank gives an immutable empty list. Otherwise the text is trimmed and split on
		// commas, together with the spaces around them. For example, " A , B " becomes "A , B" and
		// then [A, B]. Trailing empty entries are dropped by split, so "A,B," also gives [A, B].
		ciphersuite = suites == null || suites.isBlank() ? Collections.emptyList() : Arrays.asList(suites.trim().split("\\s*,\\s*"));
		// myKeystore, myKeystorePassword and myTruststore have no default and stay null when
		// absent.
		myKeystore = getAttrVal("myKeystore");
		myKeystorePassword = getAttrVal("myKeystorePassword");
		myTruststore = getAttrVal("myTruststore");
		useDisruptor = getAttrValBool("useDisruptor", false);
		isthrowexception = getAttrValBool("isthrowexception", false);
		queueAudits = getAttrValBool("queueAudits", false);
		queueFile = getAttrVal("queueFile");
		signingAudits = getAttrValBool("signingAudits", false);
		signingAuditsAlgorithm = getAttrVal("signingAuditsAlgorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		// The key store is read only when signingAudits is set; otherwise signingCertificate and
		// signingKey are not touched here. A null password is passed on as a null char array.
		if (signingAudits) {
			try {
				char[] pw = myKeystorePassword == null ? null : myKeystorePassword.toCharArray();
				KeyStore ks = KeyStore.getInstance(new File(myKeystore), pw);
				// Both the certificate and the key are looked up under the signingAlias attribute.
				// KeyStore returns null for an alias it does not hold, and the casts let null
				// pass.
				signingCertificate = (X509Certificate) ks.getCertificate(getAttrVal("signingAlias"));
				signingKey = (PrivateKey) ks.getKey(getAttrVal("signingAlias"), pw);
			} catch (Exception e) {
				// Any failure in the block ends here and is wrapped in one CodeSystemException
				// whose message ends with buildCfgHierarchyInfo(). That includes an unreadable or
				// absent file (new File(null) throws), a wrong password, or an entry of another
				// type (a ClassCastException).
				throw new CodeSystemException("Unable to read the signing key of " + buildCfgHierarchyInfo(), e);
			}
		}
	}

	@Override
	public boolean isUseDisruptor() {
		return useDisruptor;
	}

	@Override
	public boolean isIsthrowexception() {
		return isthrowexception;
	}

	@Override
	public boolean isSigningAudits() {
		return signingAudits;
	}

	@Override
	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}

	@Override
	public PrivateKey getSigningKey() {
		return signingKey;
	}

	@Override
	public String getSigningAuditsAlgorithm() {
		return signingAuditsAlgorithm;
	}

	@Override
	public boolean isTcpOverTls() {
		return tcpOverTls;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getClientprotocol() {
		// The name is derived from tcpOverTls alone: true gives "TLS" and false gives "UDP".
		return tcpOverTls ? "TLS" : "UDP";
	}

	@Override
	public int getTcpsport() {
		return tcpsport;
	}

	@Override
	public int getUdpport() {
		return udpport;
	}

	@Override
	public boolean isQueueAudits() {
		return queueAudits;
	}

	@Override
	public List<String> getCiphersuite() {
		// Returns the stored list itself. That list is either immutable (when empty) or fixed-size
		// from Arrays.asList, so callers cannot add to it.
		return ciphersuite;
	}

	@Override
	public String getTlsProtocol() {
		return tlsProtocol;
	}

	@Override
	public String getMyKeystore() {
		return myKeystore;
	}

	@Override
	public String getMyKeystorePassword() {
		return myKeystorePassword;
	}

	@Override
	public String getMyTruststore() {
		return myTruststore;
	}

	@Override
	public String getQueueFile() {
		return queueFile;
	}
}
