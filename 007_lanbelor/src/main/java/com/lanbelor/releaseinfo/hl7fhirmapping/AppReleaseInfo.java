/*
 * Supplies fixed release metadata for the mapping application by overriding each ReleaseInfo
 * getter with a static constant. Its main method passes this class to JReleaseInfoViewer, which
 * shows the data either in its info display or as text, depending on the first command-line
 * argument.
 */
package com.lanbelor.releaseinfo.hl7fhirmapping;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
    /**
     * The constructor argument is in milliseconds since the Unix epoch, and the getter returns
     * this shared Date object itself, so a caller that changes it changes what later calls see.
     */
    private static Date buildDate = new Date(1705388073244L);
    @Override
    public Date getBuildDate() {return buildDate;}

    private static String project = "HL7FhirMapping";
    @Override
    public String getProject() {return project;}

    /**
     * This string is kept separately from buildDate, so editing one does not change the other.
     */
    private static String buildTimeStamp = "2024-01-16T06:43:12Z";
    @Override
    public String getBuildTimeStamp() {return buildTimeStamp;}

    private static String copyright = "Example Software Inc.";
    @Override
    public String getCopyright() {return copyright;}

    private static String mail = "office@example-software.example";
    @Override
    public String getMail() {return mail;}

    private static String version = "6.0.0";
    @Override
    public String getVersion() {return version;}

    private static String company = "Example Software Inc.";
    @Override
    public String getCompany() {return company;}

    private static String buildHost = "build-host.example 203.0.113.10";
    @Override
    public String getBuildHost() {return buildHost;}

    private static String buildNumber = "1354";
    @Override
    public String getBuildNumber() {return buildNumber;}

    private static String home = "http://www.example-software.example";
    @Override
    public String getHome() {return home;}

    /**
     * Main method showing application info (or text representation, if -t is given as argument)
     * @param args Command line arguments
     */
    public static void main(String[] args) throws Exception {
        // The info display opens unless the first argument is exactly "-t", so no arguments, "-T"
        // and "--t" all open it, and any arguments after the first are ignored.
        if ((args.length == 0) || (!args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            // Only a first argument of exactly "-t" reaches this branch, which asks the viewer for
            // the text form.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }

}
