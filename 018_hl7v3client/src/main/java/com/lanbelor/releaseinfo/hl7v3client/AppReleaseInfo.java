/*
 * Supplies fixed build and release metadata for the HL7V3Client project through instance getters
 * that each return a static field set when the class loads. The main method passes this class to a
 * JReleaseInfoViewer and calls showText when the first argument is "-t", otherwise showInfo.
 */
package com.lanbelor.releaseinfo.hl7v3client;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Held as epoch milliseconds, so this is a fixed instant regardless of the JVM time zone; the
   * timestamp string below is stored separately and is not derived from it.
   */
  private static Date buildDate = new Date(1705481649808L);
  public Date getBuildDate() { return buildDate; }

  private static String project = "HL7V3Client";
  public String getProject() { return project; }

  private static String buildTimeStamp = "2024-01-17T08:46:43Z";
  public String getBuildTimeStamp() { return buildTimeStamp; }

  private static String copyright = "Example Vendor";
  public String getCopyright() { return copyright; }

  private static String mail = "office@vendor.example";
  public String getMail() { return mail; }

  private static String version = "6.0.0";
  public String getVersion() { return version; }

  private static String company = "Example Vendor";
  public String getCompany() { return company; }

  private static String buildHost = "build.vendor.example 203.0.113.25";
  public String getBuildHost() { return buildHost; }

  private static String buildNumber = "1357";
  public String getBuildNumber() { return buildNumber; }

  private static String home = "http://www.vendor.example";
  public String getHome() { return home; }

  public static void main(String args[]) throws Exception {
    // Checking the length first keeps an empty argument list from throwing
    // ArrayIndexOutOfBoundsException; no arguments, or any first argument other than "-t", leads
    // to showInfo.
    if (args.length != 0 && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
