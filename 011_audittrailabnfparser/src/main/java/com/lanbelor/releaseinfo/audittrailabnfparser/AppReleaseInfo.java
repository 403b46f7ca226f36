/*
 * Supplies fixed release metadata for the project by overriding each ReleaseInfo getter with a
 * constant held in a static field, so every instance reports the same values. The main method
 * hands this class to JReleaseInfoViewer, which either shows the information or prints it as text.
 */
package com.lanbelor.releaseinfo.audittrailabnfparser;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Version for the Application
 */
public class AppReleaseInfo extends ReleaseInfo {
  /**
   * Built from a fixed count of milliseconds since the epoch, so the build date stays the same on
   * every run.
   */
  private static Date buildDate = new java.util.Date(1705481507960L); 
  @Override
  public Date getBuildDate() {
    return buildDate;
  }

  private static String project = "AuditTrailABNFParser"; 
  @Override
  public String getProject() {
    return project;
  }

  private static String buildTimeStamp = "2024-01-17T08:46:43Z"; 
  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }

  private static String copyright = "Example Software GmbH."; 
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

  private static String company = "Example Software GmbH."; 
  @Override
  public String getCompany() {
    return company;
  }

  private static String buildHost = "build-host.example 203.0.113.10"; 
  @Override
  public String getBuildHost() {
    return buildHost;
  }

  private static String buildNumber = "1357"; 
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
   * Main
   * @param arguments *without any argument* or -t.
   */
  public static void main(final String[] arguments) throws Exception {
    // The length check comes first so that arguments[0] is never read from an empty array; only
    // the first argument is tested, so "-x" or no argument shows the information view.
    if (arguments.length == 0 || !arguments[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    } else {
      // Reached only when the first argument is exactly "-t"; the text output replaces the
      // information view.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
