/*
 * Supplies fixed build and release metadata by overriding each ReleaseInfo getter to return a
 * private static value set at class load. Running the class as a program hands this class to a
 * JReleaseInfoViewer, which shows the same values in one of two ways.
 */
package com.lanbelor.releaseinfo.restfulatnaclientconfiguration;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
     /**
      * The number is read as milliseconds since the epoch, so getBuildDate returns the same shared
      * Date object on every call.
      */
     private static Date buildDate = new Date(1705481545994L);
     @Override
     public Date getBuildDate() {
          return buildDate;
     }	
     private static String project = "RESTFulAtnaClientConfiguration";
     @Override
     public String getProject() {
          return project;
     }	
     private static String buildTimeStamp = "2024-01-17T08:46:43Z";
     @Override
     public String getBuildTimeStamp() {
          return buildTimeStamp;
     }	
     private static String copyright = "Example Vendor Inc.";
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
     private static String company = "Example Vendor Inc.";
     @Override
     public String getCompany() {
          return company;
     }	
     private static String buildHost = "build-host.example 203.0.113.25";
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
    public static void main(String[] args) throws Exception {
        // With no arguments, or a first argument other than exactly "-t", the viewer calls
        // showInfo. Only "-t" selects showText; any arguments after the first are ignored.
        if (args.length == 0 || !args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
        } else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
        }
    }
}
