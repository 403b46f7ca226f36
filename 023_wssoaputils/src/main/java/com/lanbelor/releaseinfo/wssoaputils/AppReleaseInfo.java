package com.lanbelor.releaseinfo.wssoaputils;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * Release Information.
 */
public class AppReleaseInfo extends ReleaseInfo {

    /**
     * Date the package was made.
     */
    private static java.util.Date buildDate = new java.util.Date(1705917297956L);

    /**
     * Get the date the package was made.
     */
    public java.util.Date getBuildDate() {
        // Every call returns the same mutable Date object, so a change made through one caller is
        // seen by all later callers.
        return buildDate;
    }

    /**
     * Project name.
     */
    private static java.lang.String project = "WSSoapUtils";

    /**
     * Get the project name.
     */
    public java.lang.String getProject() {
        return project;
    }

    /**
     * Build time stamp.
     */
    private static java.lang.String buildTimeStamp = "2024-01-22T09:53:20Z";

    /**
     * Get the build time stamp.
     */
    public java.lang.String getBuildTimeStamp() {
        // This is a separate literal, not derived from buildDate, so changing one does not update
        // the other.
        return buildTimeStamp;
    }

    /**
     * Copyright information.
     */
    private static java.lang.String copyright = "Example Vendor GmbH.";

    /**
     * Get the copy right information.
     */
    public java.lang.String getCopyright() {
        return copyright;
    }

    /**
     * eMail address.
     */
    private static java.lang.String mail = "office@vendor.example";

    /**
     * Get the e-mail address.
     */
    public java.lang.String getMail() {
        return mail;
    }

    /**
     * Version information.
     */
    private static java.lang.String version = "6.0.0";

    /**
     * Get the version information.
     */
    public java.lang.String getVersion() {
        return version;
    }

    /**
     * Company information.
     */
    private static java.lang.String company = "Example Vendor GmbH.";

    /**
     * Get the company information.
     */
    public java.lang.String getCompany() {
        return company;
    }

    /**
     * Build host.
     */
    private static java.lang.String buildHost = "build-host.example 203.0.113.14";

    /**
     * Get the build host.
     */
    public java.lang.String getBuildHost() {
        return buildHost;
    }

    /**
     * Build number.
     */
    private static java.lang.String buildNumber = "1359";

    /**
     * Get the build number.
     */
    public java.lang.String getBuildNumber() {
        return buildNumber;
    }

    /**
     * Home page.
     */
    private static java.lang.String home = "http://www.vendor.example";

    /**
     * Get the home page reference.
     */
    public java.lang.String getHome() {
        return home;
    }

    /**
     * Application entry point.
     */
    public static void main(String[] args) throws Exception {

        // Only an exact, case-sensitive "-t" as the first argument selects text output; no
        // arguments or any other first argument opens the viewer, and later arguments are ignored.
        if ((args.length == 0) ||
                !args[0].equals("-t")) {
            // Both branches build the same viewer over this class; only the output call differs.
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        }
    }
}
