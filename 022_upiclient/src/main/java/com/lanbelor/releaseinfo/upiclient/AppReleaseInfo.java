/*
 * Supplies fixed release metadata through ReleaseInfo's getters; each override returns a private
 * static field set when the class loads, and main passes this class to JReleaseInfoViewer for
 * display.
 */
package com.lanbelor.releaseinfo.upiclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * Stored as milliseconds since the epoch; getBuildDate hands out this one shared Date object,
	 * so any change a caller makes to it is seen by every later call.
	 */
	private static Date buildDate = new Date(1705917337590L);

	@Override
	public Date getBuildDate() { return buildDate; }

	private static String project = "UPIClient";

	@Override
	public String getProject() { return project; }

	private static String buildTimeStamp = "2024-01-22T09:53:20Z";

	@Override
	public String getBuildTimeStamp() { return buildTimeStamp; }

	private static String copyright = "Sample Company Ltd.";

	@Override
	public String getCopyright() { return copyright; }

	private static String mail = "office@company.example";

	@Override
	public String getMail() { return mail; }

	private static String version = "6.0.0";

	@Override
	public String getVersion() { return version; }

	private static String company = "Sample Company Ltd.";

	@Override
	public String getCompany() { return company; }

	private static String buildHost = "build-host.example 203.0.113.14";

	@Override
	public String getBuildHost() { return buildHost; }

	private static String buildNumber = "1359";

	@Override
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.company.example";

	@Override
	public String getHome() { return home; }

	public static void main(String[] args) throws Exception {
		// Only a first argument of exactly "-t" selects showText; no arguments or anything else
		// falls to showInfo, and the length check keeps args[0] from being read on an empty array.
		if (args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
