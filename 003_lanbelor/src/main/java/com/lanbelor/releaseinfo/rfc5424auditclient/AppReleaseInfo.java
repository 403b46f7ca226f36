/*
 * Supplies fixed build metadata as static values read through instance getters of a ReleaseInfo
 * subclass. Its main method passes this class to JReleaseInfoViewer, calling showText when the
 * first argument is "-t" and showInfo otherwise.
 */
package com.lanbelor.releaseinfo.rfc5424auditclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * The getters read static fields, so every instance reports the same values.
 */
public class AppReleaseInfo extends ReleaseInfo
{
    /**
     * The build date is held as epoch milliseconds in one shared Date object returned by each
     * call.
     */
    private static Date buildDate = new Date( 1705917304187l ); 
    public Date getBuildDate() { return buildDate; }
    private static String project = "RFC5424AuditClient"; 
    public String getProject() { return project; }
    private static String buildTimeStamp = "2024-01-22T09:53:20Z"; 
    public String getBuildTimeStamp() { return buildTimeStamp; }
    private static String copyright = "Example Corp."; 
    public String getCopyright() { return copyright; }
    private static String mail = "office@examplecorp.example"; 
    public String getMail() { return mail; }
    private static String version = "6.0.0"; 
    public String getVersion() { return version; }
    private static String company = "Example Corp."; 
    public String getCompany() { return company; }
    private static String buildHost = "buildhost.example 203.0.113.25"; 
    public String getBuildHost() { return buildHost; }
    private static String buildNumber = "1359"; 
    public String getBuildNumber() { return buildNumber; }
    private static String home = "http://www.examplecorp.example"; 
    public String getHome() { return home; }

	public static void main( String[] args ) throws Exception
	{
		// The length check runs first so an empty argument array never reaches args[0]; only an
		// exact "-t" matches, so "-T" falls through.
		if ( args.length != 0 && args[0].equals( "-t" ) )
		{
			JReleaseInfoViewer view;
			view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText();
		}
		else
		{               			
			// Reached with no arguments or any other first argument.
			JReleaseInfoViewer view;
			view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo();			
		}
	}    
}
