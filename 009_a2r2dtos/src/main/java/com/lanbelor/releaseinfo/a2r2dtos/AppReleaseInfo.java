/*
 * Supplies fixed build and release details for one project by overriding each ReleaseInfo getter
 * to return a private static value set when the class loads, so all instances report the same
 * data. The main method hands this class to a JReleaseInfoViewer for display.
 */
package com.lanbelor.releaseinfo.a2r2dtos;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

  /**
   * Held as milliseconds since the epoch; the getter hands out this one shared Date object, not a
   * copy.
   */
  private static Date buildDate = new Date(1705481440292L);

  @Override
  public Date getBuildDate() {
    return buildDate;
  }


  private static String project = "A2R2DTOs";

  @Override
  public String getProject() {
    return project;
  }


  private static String buildTimeStamp = "2024-01-17T08:46:43Z";

  @Override
  public String getBuildTimeStamp() {
    return buildTimeStamp;
  }


  private static String copyright = "Example Company GmbH.";

  @Override
  public String getCopyright() {
    return copyright;
  }


  private static String mail = "office@company.example";

  @Override
  public String getMail() {
    return mail;
  }


  private static String version = "6.0.0";

  @Override
  public String getVersion() {
    return version;
  }


  private static String company = "Example Company GmbH.";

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


  private static String home = "http://www.company.example";

  @Override
  public String getHome() {
    return home;
  }

 
  public static void main(String[] args) throws Exception {
    // The length check must come first so that running with no arguments does not index an empty
    // array; only the first argument counts, so "-t" shows text and anything else, or nothing,
    // shows info.
    if((args.length != 0) && args[0].equals("-t")) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    } else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }

}
