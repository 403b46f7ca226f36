package com.lanbelor.releaseinfo.fqreviewclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * AppReleaseInfo: used to store and maintain project specific release information
 */
public class AppReleaseInfo extends ReleaseInfo {

/**
 * Every instance returns the same static values. This date and the text timestamp below are stored
 * separately, so changing one does not update the other.
 */
private static Date buildDate = new java.util.Date(1705421250562L);
public Date getBuildDate() {
	return AppReleaseInfo.buildDate;
}
private static String project = "FQReviewClient";
public String getProject() {
	return AppReleaseInfo.project;
}
private static String buildTimeStamp = "2024-01-16T15:56:11Z";
public String getBuildTimeStamp() {
	return AppReleaseInfo.buildTimeStamp;
}
private static String copyright = "Example Software Ltd.";
public String getCopyright() {
	return AppReleaseInfo.copyright;
}
private static String mail = "office@company.example";
public String getMail() {
	return AppReleaseInfo.mail;
}
private static String version = "6.0.0";
public String getVersion() {
	return AppReleaseInfo.version;
}
private static String company = "Example Software Ltd.";
public String getCompany() {
	return AppReleaseInfo.company;
}
private static String buildHost = "build-host.example 203.0.113.10";
public String getBuildHost() {
	return AppReleaseInfo.buildHost;
}
private static String buildNumber = "1355";
public String getBuildNumber() {
	return AppReleaseInfo.buildNumber;
}
private static String home = "http://www.company.example";
public String getHome() {
	return AppReleaseInfo.home;
}

/**
 * This is a tool for viewing the release info for a project 
 * Usage: [-t] prints current release info to stdout
 * the default viewer shows the properties in a swing component
 */
public static void main(String[] args) throws Exception {

	// The length check keeps an empty argument list from failing on args[0]. Only an exact "-t" as
	// the first argument selects text output.
	if (args.length!=0 && args[0].equals("-t")){
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showText();
	}else{
		// Any other arguments, or none, open the Swing viewer.
		JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
		view.showInfo();
	}

}

}
