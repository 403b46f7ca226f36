/*
 * Tests that RESTFulATNAClientConfiguration reads its timeouts, DSTU version, date format,
 * encoding and URL from an XML file in the directory named by the system property susi.cs.dir. It
 * also checks that the same instance returns the new values after the configuration is reloaded.
 */
package com.lanbelor.restfulatna.client.configuration.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanbelor.codesystem.model.CS;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RESTFulATNAClientConfigurationTest {

	@TempDir
	Path dir;

	/**
	 * Only dstuVersion, dateToFormat, encode and the WSE url vary; the timeouts and dateFromFormat
	 * are fixed.
	 */
	static String config(int dstuVersion, String dateFormat, String encode, String url) {
		return "<SusiCfg key=\"RESTFulATNAClientConfig\">\n"
				+ " <RESTFulATNAClientConfig connectTimeout=\"1000\" socketTimeout=\"2000\" dstuVersion=\"" + dstuVersion
				+ "\" dateFromFormat=\"day\" dateToFormat=\"" + dateFormat + "\" encode=\"" + encode + "\">\n"
				+ "  <WSE key=\"TCP\" url=\"" + url + "\"/>\n </RESTFulATNAClientConfig>\n</SusiCfg>\n";
	}

	@Test
	void settingsAreReadFromTheConfigurationAndFollowItsReload() throws Exception {
		Path file = dir.resolve("RESTFulATNAClientConfig.xml");
		Files.writeString(file, config(2, "day", "json", "http://127.0.0.1:8080/fhir"));
		// Must be set before getInstance so the configuration is loaded from the temporary
		// directory; the property stays set after the test.
		System.setProperty("susi.cs.dir", dir.toString());
		RESTFulATNAClientConfiguration conf = RESTFulATNAClientConfiguration.getInstance();
		assertEquals(1000, conf.getConnectionTimeout());
		assertEquals(2000, conf.getSocketTimeout());
		assertEquals(2, conf.getDstuVersion());
		assertEquals(RESTFulATNAClientConfiguration.DATE_FORMAT.DAY, conf.getDateToFormat());
		assertEquals(RESTFulATNAClientConfiguration.BUNDLE_TYPE.JSON, conf.getBundleType());
		assertEquals("http://127.0.0.1:8080/fhir", conf.getUrl().toString());
		assertEquals("http://127.0.0.1:8080/fhir", conf.getArr().URL().toString());

		// The spellings "Second" and "XML", after "day" and "json" before, show the values are
		// read whatever their case.
		Files.writeString(file, config(3, "Second", "XML", "http://127.0.0.1:9090/fhir"));
		((CS) RESTFulATNAClientConfiguration.getSusiCfg()).reload();
		// The instance fetched before the reload answers with the new values, so its getters do
		// not keep the old settings.
		assertEquals(3, conf.getDstuVersion());
		assertEquals(RESTFulATNAClientConfiguration.DATE_FORMAT.SECOND, conf.getDateToFormat());
		assertEquals(RESTFulATNAClientConfiguration.BUNDLE_TYPE.XML, conf.getBundleType());
		assertEquals("http://127.0.0.1:9090/fhir", conf.getUrl().toString());
		assertEquals("http://127.0.0.1:9090/fhir", conf.getArr().URL().toString());
	}
}
