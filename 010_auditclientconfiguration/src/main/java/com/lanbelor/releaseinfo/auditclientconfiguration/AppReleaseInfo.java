/*
 * Supplies fixed release metadata for one build by overriding each ReleaseInfo getter to return a
 * static value set when the class loads. Its main method hands this class to JReleaseInfoViewer,
 * which shows the metadata as text when the first argument is "-t" and through showInfo otherwise.
 */
package com.lanbelor.releaseinfo.auditclientconfiguration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Release Info as extracted by ReleaseInfo tool
 * 
 */
public class AppReleaseInfo extends ReleaseInfo {
  // Build Date
  private static Date buildDate = new Date(1705481528167L);

  @Override
  public Date getBuildDate() {
    // The Date is built once from epoch milliseconds, and every caller gets that same static
    // instance.
    return buildDate;
  }

  // Project
  private static String project = "AuditClientConfiguration";

  @Override
  public String getProject() {
    return project;
  }

  // Build Time Stamp
  private static String buildTimeStamp = "2024-01-17T08:46:43Z";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  // Copyright
  private static String copyright = "Acme Apps GmbH.";

  @Override
  public String getCopyright() {
    return copyright;
  }

  // EMail
  private static String mail = "office@acme-apps.example";

  @Override
  public String getMail() {
    return mail;
  }

  // Version
  private static String version = "6.0.0";

  @Override
  public String getVersion() {
    return version;
  }

  // Company
  private static String company = "Acme Apps GmbH.";

  @Override
  public String getCompany() {
    return company;
  }

  // Build Host
  private static String buildHost = "build01.example 203.0.113.25";

  @Override
  public String getBuildHost() {
    return buildHost;
  }

  // Build Number
  private static String buildNumber = "1357";

  @Override
  public String getBuildNumber() {
    return buildNumber;
  }

  // Home Page
  private static String home = "http://www.acme-apps.example";

  @Override
  public String getHome() {
    return home;
  }

  public static void main(String args[]) throws Exception {
    // The length check runs first and short-circuits, so calling with no arguments skips args[0]
    // and takes the showInfo branch.
    if (args.length != 0 && args[0].equals("-t")) {
      // The viewer is given the class object, not an instance of it.
      JReleaseInfoViewer view = new JReleaseInfoViewer(
          AppReleaseInfo.class);
      view.showText();
    }
    else {
      // Any first argument other than "-t" also lands here.
      JReleaseInfoViewer view = new JReleaseInfoViewer(
          AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
