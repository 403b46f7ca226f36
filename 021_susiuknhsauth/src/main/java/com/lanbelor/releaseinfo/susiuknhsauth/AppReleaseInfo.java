/*
 * Supplies fixed release metadata for one project by overriding the getters of ReleaseInfo, each
 * returning a private static field set when the class loads. The main method hands this class to a
 * viewer that shows the metadata either as a dialog or as text, chosen by the command-line
 * arguments.
 */
package com.lanbelor.releaseinfo.susiuknhsauth;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

    /**
     * The build time is stored twice, as a Date here and as a string in buildTimeStamp; nothing in
     * the code keeps the two in step.
     */
    private static Date buildDate = new Date(1705917363672L);
    @Override
    public Date getBuildDate() {
        return buildDate;
    }
    private static String project = "SusiUkNHSAuth";
    @Override
    public String getProject() {
        return project;
    }
    private static String buildTimeStamp = "2024-01-22T09:53:20Z";
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    private static String copyright = "Example Vendor GmbH.";
    @Override
    public String getCopyright() {
        return copyright;
    }
    private static String mail = "office@vendor.example";
    @Override
    public String getMail() {
        return mail;
    }
    private static String version = "6.0.0";
    @Override
    public String getVersion() {
        return version;
    }
    private static String company = "Example Vendor GmbH.";
    @Override
    public String getCompany() {
        return company;
    }
    private static String buildHost = "build-host.example 203.0.113.25";
    @Override
    public String getBuildHost() {
        return buildHost;
    }
    private static String buildNumber = "1359";
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }
    private static String home = "http://www.vendor.example";
    @Override
    public String getHome() {
        return home;
    }

    /**
     * Only an exact, case-sensitive "-t" as the first argument selects text output; no arguments
     * or any other first argument opens the dialog, and later arguments are ignored.
     */
    public static void main(String[] args) throws Exception {
        // Check for text format
        if (args.length == 0 || !args[0].equals("-t")) {
            // Show dialog
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // Show text format
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
