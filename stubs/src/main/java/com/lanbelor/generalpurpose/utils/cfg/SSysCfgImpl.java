/*
 * Stand-in for the maker's host system configuration (outside code). Each value is a system
 * property, else a property of the settings file named by the system property
 * com.lanbelor.syscfg.file (read once), else the default.
 */
package com.lanbelor.generalpurpose.utils.cfg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class SSysCfgImpl {

	private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

	private final Properties file = new Properties();

	private SSysCfgImpl() {
		String name = System.getProperty("com.lanbelor.syscfg.file");
		if (name != null) {
			try (InputStream in = Files.newInputStream(Paths.get(name))) {
				file.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("unable to read the settings file " + name, e);
			}
		}
	}

	public static SSysCfgImpl instance() {
		return INSTANCE;
	}

	public String getProp(String key, String defaultValue) {
		return System.getProperty(key, file.getProperty(key, defaultValue));
	}

	/** The JP extension of the lower layer protocol: messages may come without the 0x0B start byte (hl7.jpExtension). */
	public boolean isJPExtensionEnabled() {
		return Boolean.parseBoolean(getProp("hl7.jpExtension", "false"));
	}

	/** The Java charset used when a message names none in MSH-18 (hl7.encoding, default ISO-8859-1). */
	public String getHL7Encoding() {
		return getProp("hl7.encoding", "ISO-8859-1");
	}

	/** A second Java charset used beside the default when MSH-18 is empty (hl7.alternateEncoding, may be unset). */
	public String getHL7AlternateEncoding() {
		return getProp("hl7.alternateEncoding", null);
	}

	/** The MSH-20 handling scheme used when a message names none (hl7.alternateCharacterSetHandlingScheme, may be unset). */
	public String getAlternateCharacterSetHandlingScheme() {
		return getProp("hl7.alternateCharacterSetHandlingScheme", null);
	}
}
