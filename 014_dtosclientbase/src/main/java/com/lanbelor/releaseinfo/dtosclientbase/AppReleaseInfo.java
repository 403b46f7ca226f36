/*
 * Supplies fixed release metadata for this module by overriding each ReleaseInfo getter to return
 * a private static constant declared beside it. The main method passes this class to a
 * JReleaseInfoViewer and shows the data as text when the first argument is "-t", otherwise through
 * showInfo.
 */
package com.lanbelor.releaseinfo.dtosclientbase;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
*	Classe, qui decrit une information de release d'une application.
*/

public class AppReleaseInfo extends ReleaseInfo
{

	private static Date buildDate = new java.util.Date(1705481363329L);

	/**
	 * Each override returns a static field rather than instance state, so every AppReleaseInfo
	 * object reports identical values.
	 */
	@Override
	public Date getBuildDate()
	{
		return buildDate;
	}
	private static String project = "DtosClientBase";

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
	private static String copyright = "Examplesoft GmbH.";

	@Override
	public String getCopyright()
	{
		return copyright;
	}
	private static String mail = "office@examplesoft.example";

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
	private static String company = "Examplesoft GmbH.";

	@Override
	public String getCompany()
	{
		return company;
	}
	private static String buildHost = "build-host.example 172.31.14.225";

	@Override
	public String getBuildHost()
	{
		return buildHost;
	}
	private static String buildNumber = "1357";

	@Override
	public String getBuildNumber()
	{
		return buildNumber;
	}
	private static String home = "http://www.examplesoft.example";

	@Override
	public String getHome()
	{
		return home;
	}

	public static void main(String[] args)
			throws Exception
	{
		// The length check runs first so args[0] is never read from an empty array; any other
		// first argument, such as "-T", also leads to showInfo.
		if (args.length == 0 || !args[0].equals("-t"))
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
	}

}
