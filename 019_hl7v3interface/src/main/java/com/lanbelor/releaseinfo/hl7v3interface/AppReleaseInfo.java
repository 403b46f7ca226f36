package com.lanbelor.releaseinfo.hl7v3interface;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Diese Klasse liefert Informationen ueber die Applikation.
 */

public class AppReleaseInfo
   extends ReleaseInfo
{
   /**
    * All values are static, so every instance returns the same values.
    */
   public AppReleaseInfo()
   {
   }
   
   /**
    * Diese Methode liefert das Build Datum.
    * @return Build Datum
    */
   private static Date buildDate = new Date(1705481733834L);
   public Date getBuildDate()
   { 
      return buildDate; 
   }

   /**
    * Diese Methode liefert Projektnamen.
    * @return Projektname
    */
   private static String project = "HL7V3Interface";
   public String getProject()
   { 
      return project; 
   }

   /**
    * Diese Methode liefert Build TimeStamp.
    * @return build timestamp
    */
   private static String buildTimeStamp = "2024-01-17T08:46:43Z";
   /**
    * This string is a separate literal from buildDate and is not derived from it, so both must be
    * changed together.
    */
   public String getBuildTimeStamp()
   { 
      return buildTimeStamp; 
   }

   /**
    * Diese Methode liefert Copyright.
    * @return Copyright zugehoerig zum Projekt
    */
   private static String copyright = "Vendor GmbH.";
   public String getCopyright()
   { 
      return copyright; 
   }

   /**
    * Diese Methode liefert E-Mail Adresse des Eigentuemers.
    * @return Mail zugehoerig zum Projekt
    */
   private static String mail = "office@vendor.example";
   public String getMail()
   { 
      return mail; 
   }

   /**
    * Diese Methode liefert die Version.
    * @return Version des Projeckts.
    */
   private static String version = "6.0.0";
   public String getVersion()
   { 
      return version; 
   }

   /**
    * Diese Methode liefert Firma Information.
    * @return Firma zugehoerig zum Projekt
    */
   private static String company = "Vendor GmbH.";
   public String getCompany()
   { 
      return company; 
   }

   /**
    * Diese Methode liefert den Build Host.
    * @return Buildhost zugehoerig zum Projekt
    */
   private static String buildHost = "buildhost.example 203.0.113.14";
   public String getBuildHost()
   { 
      return buildHost; 
   }

   
   /**
    * This method provides  build number
    *
    * @return build number
    */ 
   private static String buildNumber = "1357";
   public String getBuildNumber()
   { 
      return buildNumber; 
   }

   /**
    * This method provides home
    *
    * @return home
    */ 
   private static String home = "http://www.vendor.example";
   public String getHome()
   { 
      return home; 
   }

    /**
    * Haupt-Routine fuer die alleine stehende Ausfuehrung.
    * @param args "-t" fuer Textausgabe
    */
   public static void main( String[] args )
      throws Exception
   {
      // The length check must come first, or args[0] throws when no arguments are given. Only an
      // exact "-t" as the first argument selects text output. Any other first argument, or none,
      // opens the info view, and further arguments are ignored.
      if ( args.length != 0 && args[ 0 ].equals( "-t" ) )
      {
         // The viewer is given the class object, not an instance.
         JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
         view.showText();
      }
      else
      {
         JReleaseInfoViewer view = new JReleaseInfoViewer( AppReleaseInfo.class );
         view.showInfo();
      }
   }

 }
