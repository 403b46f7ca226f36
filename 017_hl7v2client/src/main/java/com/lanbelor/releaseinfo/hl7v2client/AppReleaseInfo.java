/*
 * Holds fixed release metadata as static fields, exposed through instance getters, and offers a
 * command-line entry that hands this class to JReleaseInfoViewer for display, either as text or
 * through showInfo.
 */
package com.lanbelor.releaseinfo.hl7v2client;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	// BEGIN RELEASE INFO
	private static Date buildDate = new Date(1705917346108l);
	/**
	 * Each getter returns a static field, so every instance reports the same values.
	 */
	public Date getBuildDate() {return buildDate;}
	private static String project = "HL7V2Client";
	public String getProject() {return project;}
	private static String buildTimeStamp = "2024-01-22T09:53:20Z";
	public String getBuildTimeStamp() {return buildTimeStamp;}
	private static String copyright = "Example Software GmbH.";
	public String getCopyright() {return copyright;}
	private static String mail = "office@example-software.example";
	public String getMail() {return mail;}
	private static String version = "6.0.0";
	public String getVersion() {return version;}
	private static String company = "Example Software GmbH.";
	public String getCompany() {return company;}
	private static String buildHost = "build-host.example 203.0.113.10";
	public String getBuildHost() {return buildHost;}
	private static String buildNumber = "1359";
	public String getBuildNumber() {return buildNumber;}
	private static String home = "http://www.example-software.example";
	public String getHome() {return home;}
	// END RELEASE INFO
	
	public static void main(String[] args) throws Exception {
		// The length check runs first, so an empty argument array reaches showInfo instead of
		// throwing; only an exact "-t" selects text, so "-x" or "-T" also fall through to
		// showInfo.
		if (args.length!=0 && args[0].equals("-t")) {
			// The viewer receives the class object rather than an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
	
}
