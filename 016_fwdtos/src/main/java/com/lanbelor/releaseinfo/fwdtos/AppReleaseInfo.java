package com.lanbelor.releaseinfo.fwdtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * All values are fixed static fields, so every instance reports the same release data.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Build date of the project
    */
    private static Date buildDate = new Date(1705481377288L);
    /**
     * Returns the shared static Date itself, not a copy, so callers must not modify it; a change
     * would be seen by every later caller.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    /**
     *Project name (Application name)
    */
    private static String project = "FWDTOs";
    @Override
    public String getProject() {
        return project;
    }

    /**
     *Project timestamp
    */
    private static String buildTimeStamp = "2024-01-17T08:46:43Z";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    /**
     *Project copyright
    */
    private static String copyright = "Example Company GmbH.";
    @Override
    public String getCopyright() {
        return copyright;
    }

    /**
     *Developer mail
    */
    private static String mail = "office@company.example";
    @Override
    public String getMail() {
        return mail;
    }

    /**
     *Project version (Application version)
    */
    private static String version = "6.0.0";
    @Override
    public String getVersion() {
        return version;
    }

    /**
     *Project company
    */
    private static String company = "Example Company GmbH.";
    @Override
    public String getCompany() {
        return company;
    }

    /**
     *Project build of host and IP
    */
    private static String buildHost = "build-host.example 203.0.113.10";
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    /**
     *Project build number
    */
    private static String buildNumber = "1357";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    /**
     *Project home
    */
    private static String home = "http://www.company.example";
    @Override
    public String getHome() {
        return home;
    }

    /**
     * Testing application
     * @param args command line arguments; "-t" shows the info as text
     * @throws Exception if something goes wrong
    */
	public static void main(String[] args) throws Exception {
        // The length check must come first so that running with no arguments never reads args[0].
        // Only an exact, case-sensitive "-t" selects the text output; any other first argument
        // opens the info view.
        if (args.length != 0 && args[0].equals("-t")) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
