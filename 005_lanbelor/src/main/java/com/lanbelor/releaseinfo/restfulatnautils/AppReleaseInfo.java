/*
 * Supplies fixed project and build metadata through getters that override the inherited
 * ReleaseInfo methods, each returning a static field set when the class loads. main hands this
 * class to a viewer and prints it as text when the first argument is -t, or shows the info view
 * otherwise.
 */
package com.lanbelor.releaseinfo.restfulatnautils;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * <p>Beschreibung: Klasse mit Project/Release Informationen</p>
 */
public class AppReleaseInfo
	extends ReleaseInfo
{

	/**
	 * Held as a literal millisecond instant in a static field, so every instance returns the same
	 * Date object.
	 */
	private static Date buildDate = new Date(1705481536221L);

	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}

	private static String project = "RESTFulATNAUtils";

	@Override
	public String getProject()
	{
		return project;
	}

	private static String buildTimeStamp = "2024-01-17T08:46:43Z";

	@Override
	public String getBuildTimeStamp()
	{
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor";

	@Override
	public String getCopyright()
	{
		return copyright;
	}

	private static String mail = "office@vendor.example";

	@Override
	public String getMail()
	{
		return mail;
	}

	private static String version = "6.0.0";


	@Override
	public String getVersion()
	{
		return version;
	}

	private static String company = "Example Vendor";

	@Override
	public String getCompany()
	{
		return company;
	}

	private static String buildHost = "buildhost.example 203.0.113.10";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}

	private static String buildNumber = "1357";

	@Override
	public String  getBuildNumber() { return buildNumber; }

	private static String home = "http://www.vendor.example";

	@Override
	public String getHome() { return home; }

	public static void main(String[] args) throws Exception
	{

		// args.length is checked first, so an empty argument array never reaches args[0]; any
		// first argument other than -t falls through to showInfo.
		if (args.length !=0 && args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}



}
