/*
 * Serves fixed release metadata through ReleaseInfo getter overrides, each returning a static
 * field set at class load. The main method hands the class to JReleaseInfoViewer, choosing
 * showText or showInfo.
 */
package com.lanbelor.releaseinfo.pdspojo;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}
	/**
	 * The literal is milliseconds since the Unix epoch, as Date(long) takes them.
	 */
	private static Date buildDate = new Date(1695207412219L);
	@Override
	public String getProject()
	{
		return project;
	}
	private static String project = "PdsPojo";
	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}
	/**
	 * The ISO-8601 UTC text is kept separately and is not computed from buildDate.
	 */
	private static String buildTimeStamp = "2023-09-20T10:12:23Z";
	@Override
	public String getCopyright()
	{
		return copyright;
	}
	private static String copyright = "Sample Vendor GmbH.";
	@Override
	public String getMail()
	{
		return mail;
	}
	private static String mail = "office@vendor.example";
	@Override
	public String getVersion()
	{
		return version;
	}
	private static String version = "6.0.0";
	@Override
	public String getCompany()
	{
		return company;
	}
	private static String company = "Sample Vendor GmbH.";
	@Override
	public String getBuildHost()
	{
		return buildHost;
	}
	/**
	 * Host name and IP address share one space-separated string.
	 */
	private static String buildHost = "build-host.example 203.0.113.10";
	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}
	private static String buildNumber = "88";
	@Override
	public String getHome()
	{
		return home;
	}
	private static String home = "http://www.vendor.example";

	public static void main( String[] args ) throws Exception
	{
		// Testing length first keeps args[0] from throwing on an empty array; no argument, or any
		// other first argument, falls through to showInfo.
		if( args.length != 0 && args[0].equals( "-t" ) )
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		} else {
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();
		}
	}
}
