/*
 * Supplies fixed release metadata for the project through the ReleaseInfo getters, each returning
 * a static value set when the class loads. Its main method passes this class to a viewer for
 * display as text or as info.
 */
package com.lanbelor.releaseinfo.audittrails;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
@Override
   public Date getBuildDate() {
      return (buildDate);
   }
   /**
    * Static, so every instance's getter returns this same Date object.
    */
   private static Date buildDate = new Date(1705481514547L);
@Override
   public String getProject() {
      return (project);
   }
   private static String project = "AuditTrails";
@Override
   public String getBuildTimeStamp() {
      return (buildTimeStamp);
   }
   private static String buildTimeStamp = "2024-01-17T08:46:43Z";
@Override
   public String getCopyright() {
      return (copyright);
   }
   private static String copyright = "Example Software GmbH.";
@Override
   public String getMail() {
      return (mail);
   }
   private static String mail = "office@example-software.example";
@Override
   public String getVersion() {
      return (version);
   }
   private static String version = "6.0.0";
@Override
   public String getCompany() {
      return (company);
   }
   private static String company = "Example Software GmbH.";
@Override
   public String getBuildHost() {
      return (buildHost);
   }
   private static String buildHost = "build-host.example 203.0.113.10";
@Override
   public String getBuildNumber() {
      return (buildNumber);
   }
   private static String buildNumber = "1357";
@Override
   public String getHome() {
      return (home);
   }
   private static String home = "http://www.example-software.example";
   public static void main(String[] args) throws Exception {
      JReleaseInfoViewer view = null;
      // The length check keeps args[0] from throwing when no arguments are given. Only an exact
      // "-t" first argument prints text and returns early; anything else, or nothing, falls
      // through to the info view.
      if (args.length != 0 && args[0].equals("-t")) {
         view = new JReleaseInfoViewer(AppReleaseInfo.class);
         view.showText();
         return;
      }
      view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
   }
}
