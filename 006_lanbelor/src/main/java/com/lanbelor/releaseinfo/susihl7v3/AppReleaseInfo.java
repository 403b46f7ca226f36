package com.lanbelor.releaseinfo.susihl7v3;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
* Release information about the project.
**/
public class AppReleaseInfo extends ReleaseInfo
{
	//
	// build number of the release package
	//
	private static String buildNumber = "1359";
	/**
	 * All values are static, so every instance reports the same release data.
	 */
	@Override
	public String getBuildNumber () { return buildNumber; }

	//
	// date of the build
	//
	private static java.util.Date buildDate = new java.util.Date( 1705917352847L );
	/**
	 * The same Date object is returned on every call, so a caller that modifies it changes the
	 * build date for all later callers.
	 */
	@Override
	public Date getBuildDate () { return buildDate; }
	
	//
	// time stamp of the build
	//
	private static String buildTimeStamp = "2024-01-22T09:53:20Z";
	@Override
	public String getBuildTimeStamp () { return buildTimeStamp; }
	
	//
	// name of the host when build process was running
	//
	private static String buildHost = "build-host.example 203.0.113.10";
	@Override
	public String getBuildHost () { return buildHost; }

	//
	// name of the project
	//
	private static String project = "SusiHL7V3";
	@Override
	public String getProject () { return project; } 

	//
	// copyright holder
	//
	private static String copyright = "Example Software GmbH.";
	@Override
	public String getCopyright () { return copyright; }

	
	//
	// contact mail address for this software
	//
	private static String mail = "office@company.example";
	@Override
	public String getMail () { return mail; }

	//
	// version name
	//
	private static String version = "6.0.0";
	@Override
	public String getVersion () { return version; }

	
	//
	// company which has software engineered this project
	//
	private static String company = "Example Software GmbH.";
	@Override
	public String getCompany () { return company; }

	//
	// internet address of the company
	//
	private static String home = "http://www.company.example";
	@Override
	public String getHome () { return home; }

	
//  "-t" shows the release information as text, otherwise the info viewer is shown
	public static void main (String[] args) throws Exception
	{
		// The length check comes first so that running with no arguments never reads args[0]. Only
		// an exact, case-sensitive "-t" selects text; any other first argument opens the viewer.
		if ( (args.length != 0) && args[0].equals("-t") )
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showText(); 
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
			view.showInfo(); 
		}
	}

}
