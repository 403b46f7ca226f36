/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * field that is set once when the class loads. The main method builds a JReleaseInfoViewer for
 * this class and calls showText when the first argument is exactly "-t", otherwise showInfo.
 */
package com.lanbelor.releaseinfo.csvutils;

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
 * Built from a millisecond count since the epoch, and getBuildDate hands back this one shared
 * instance on every call.
 */
private static Date buildDate = new Date(1705481826827L);

@Override
public String getProject()
{
        return project;
}
private static String project = "CSVUtils";

@Override
public String getBuildTimeStamp()
{
        return buildTimeStamp;
}
private static String buildTimeStamp = "2024-01-17T08:46:43Z";

@Override
public String getCopyright()
{
        return copyright;
}
private static String copyright = "Example Soft GmbH.";

@Override
public String getMail()
{
        return mail;
}
private static String mail = "office@examplesoft.example";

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
private static String company = "Example Soft GmbH.";

@Override
public String getBuildHost()
{
        return buildHost;
}
private static String buildHost = "build-host.example 203.0.113.25";

@Override
public String getBuildNumber()
{
        return buildNumber;
}
private static String buildNumber = "1357";

@Override
public String getHome()
{
        return home;
}
private static String home = "http://www.examplesoft.example";

public static void main( String arg[] ) throws Exception
{
        JReleaseInfoViewer view = null;
	// The length check runs first so an empty argument list never indexes arg[0]; any other first
	// argument falls through to showInfo.
	if( arg.length != 0 && arg[0].equals( "-t" ) ) {
	        view = new JReleaseInfoViewer( AppReleaseInfo.class );
	        view.showText();
	}
	else {
	        view = new JReleaseInfoViewer( AppReleaseInfo.class );
                view.showInfo();
	}
	return;
}
}
