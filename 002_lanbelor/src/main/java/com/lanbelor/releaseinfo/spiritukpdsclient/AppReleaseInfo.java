/*
 * Supplies fixed build metadata for one project by overriding each ReleaseInfo getter to return a
 * private static field set when the class loads. No code here changes these fields. main hands
 * this class to JReleaseInfoViewer and picks its text output or its info view from the first
 * argument.
 */
package com.lanbelor.releaseinfo.spiritukpdsclient;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends  ReleaseInfo {

    /**
     * Held as milliseconds since the epoch; every call returns this one shared Date instance.
     */
    private static Date buildDate = new Date(1705917406711l);
    @Override  public Date getBuildDate() {  return  buildDate;  }
    private static String project = "SpiritUkPDSClient";
    @Override  public String getProject() {  return  project;  }
    private static String buildTimeStamp = "2024-01-22T09:56:36Z";
    @Override  public String getBuildTimeStamp() {  return  buildTimeStamp;  }
    private static String copyright = "Example Company";
    @Override  public String getCopyright() {  return  copyright;  }
    private static String mail = "office@company.example";
    @Override  public String getMail() {  return  mail;  }
    private static String version = "6.0.0";
    @Override  public String getVersion() {  return  version;  }
    private static String company = "Example Company";
    @Override  public String getCompany() {  return  company;  }
    private static String buildHost = "build-host.example 203.0.113.10";
    @Override  public String getBuildHost() {  return  buildHost;  }
    private static String buildNumber = "33";
    @Override  public String getBuildNumber() {  return  buildNumber;  }
    private static String home = "http://www.company.example";
    @Override  public String getHome() {  return  home;  }

    public static void main(String[]args) throws Exception {
        // The length check runs first, so an empty args array never reaches args[0]. Only an
        // exact, case-sensitive "-t" selects showText; any other first argument, or none, goes to
        // showInfo.
        if (args.length !=0 && args[0].equals("-t")) {
            JReleaseInfoViewer  view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showText();
        } else {
            JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
            view.showInfo();
        }
    }

}
