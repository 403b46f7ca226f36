/*
 * Supplies fixed release metadata for the HL7LLP project by overriding each ReleaseInfo getter to
 * return a private static string or date held in this class. The main method passes this class
 * object to JReleaseInfoViewer and calls showText when the first argument is exactly "-t", and
 * showInfo otherwise.
 */
package com.lanbelor.releaseinfo.hl7llp;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo
{
  /**
   * Built from a millisecond epoch value; it is not derived from buildTimeStamp, and nothing in
   * this class keeps the two consistent.
   */
  private static Date buildDate = new Date(1705481727959L);
  @Override
  public Date getBuildDate()
  {
    return AppReleaseInfo.buildDate;
  }
  
  /** Project name */
  private static String project = "HL7LLP";
  @Override
  public String getProject()
  {
    return AppReleaseInfo.project;
  }

  private static String buildTimeStamp = "2024-01-17T08:46:43Z";
  @Override
  public String getBuildTimeStamp()
  {
    return AppReleaseInfo.buildTimeStamp;
  }

  private static String copyright = "Example Vendor GmbH.";
  @Override
  public String getCopyright()
  {
    return AppReleaseInfo.copyright;
  }

  private static String mail = "office@vendor.example";
  @Override
  public String getMail()
  {
    return AppReleaseInfo.mail;
  }

  private static String version = "6.0.0";
  @Override
  public String getVersion()
  {
    return AppReleaseInfo.version;
  }
  
  private static String company = "Example Vendor GmbH.";
  @Override
  public String getCompany()
  {
    return AppReleaseInfo.company;
  }
  
  private static String buildHost = "build-host.example 203.0.113.25";
  @Override
  public String getBuildHost()
  {
    return AppReleaseInfo.buildHost;
  }
  
  private static String buildNumber = "1357";
  @Override
  public String getBuildNumber()
  {
    return AppReleaseInfo.buildNumber;
  }

  private static String home = "http://www.vendor.example";
  @Override
  public String getHome()
  {
    return AppReleaseInfo.home;
  }
  
  /**
   * @param args "-t" shows the release info as text, otherwise the viewer is shown
   */
  public static void main(String[] args) throws Exception
  {
    // The length check comes first so an empty argument array never reaches args[0]; the match is
    // exact and case-sensitive, so "-T" or "-text" also opens the viewer.
    if(args.length == 0
      || !args[0].equals("-t"))
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
