package com.lanbelor.releaseinfo.hl7mapping;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Contains the release information of the project.
 */
public class AppReleaseInfo extends ReleaseInfo {


    /**
     * Build instant in milliseconds since the epoch, returned by getBuildDate.
     */
    private static Date buildDate = new Date(1705481739694L);

    /**
     * @return the build date as Date object.
     */
    @Override
    public Date getBuildDate() {
        return buildDate;
    }

    private static String project = "HL7Mapping";

    /**
     * @return the basic project name.
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * Build time as UTC text in ISO-8601 form.
     */
    private static String buildTimeStamp = "2024-01-17T08:46:43Z";

    /**
     * @return the build timestamp.
     */
    @Override
    public String getBuildTimeStamp() {
        return buildTimeStamp;
    }

    private static String copyright = "Sample Vendor Ltd.";

    /**
     * @return the copyright.
     */
    @Override
    public String getCopyright() {
        return copyright;
    }

    private static String mail = "office@vendor.example";

    /**
     * @return the e-mail address of company.
     */
    @Override
    public String getMail() {
        return mail;
    }

    private static String version = "6.0.0";

    /**
     * @return the version.
     */
    @Override
    public String getVersion() {
        return version;
    }

    private static String company = "Sample Vendor Ltd.";

    /**
     * @return the company.
     */
    @Override
    public String getCompany() {
        return company;
    }

    /**
     * Host name and IP address in one string, separated by a space.
     */
    private static String buildHost = "build.vendor.example 203.0.113.10";

    /**
     * @return host and ip address where built.
     */
    @Override
    public String getBuildHost() {
        return buildHost;
    }

    private static String buildNumber = "1357";

    /**
     * @return the build number.
     */
    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    private static String home = "http://www.vendor.example";


    /**
     * @return home page.
     */
    @Override
    public String getHome() {
        return home;
    }

    /**
     * Start method to show the release information.
     *
     * @param args command line arguments. Optional -t for text display.
     * @throws Exception e from viewer.
     */
    public static void main(String[] args) throws Exception {

        // Only the first argument is read. An exact "-t" gives text output, and any other value or
        // no argument opens the info view. The length check avoids an index error on empty args.
        if ((args.length != 0) && (args[0].equals("-t"))) {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }
}
