/*
 * Translates charset names between Java, DICOM and HL7 spellings through three static
 * bidirectional tables that the static initializer fills once. Every lookup trims and upper-cases
 * its argument, then calls get for the forward direction or rget for the reverse one. A name
 * absent from the table yields null, and a null argument fails with a NullPointerException from
 * trim. The list methods copy one table's keys or values into a sorted array.
 */
package com.lanbelor.susi.hl7.v2.llp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps the name of a java.nio.charset.* to the name of the String that identifies the 
 * charset in HL7 and DICOM.
 * Methods are to be used when identifying a java.nio.charset.* from any external definition
 * and to return the required definitions to any external object
 * requiring the specific name of a charset. 
 * 
 */
public class CharsetMapper
{
  static DoubleMap<String,String> JavDcmMap                          = new DoubleMap<String,String>();
  static DoubleMap<String,String> JavHl7Map                          = new DoubleMap<String,String>();
  static DoubleMap<String,String> DcmHl7Map                          = new DoubleMap<String,String>();
  
  
  /**
   * Keys and values are written in upper case because lookups upper-case their input. Within each
   * table the values must stay unique, since DoubleMap.put overwrites the reverse entry for a
   * repeated value and rget would then return only the last key put.
   */
  static
  {
    //Build the JavDcMap
    JavDcmMap.put("ISO-8859-1",        "ISO_IR 100");
    JavDcmMap.put("ISO-8859-2",        "ISO_IR 101");
    JavDcmMap.put("ISO-8859-3",        "ISO_IR 109");
    JavDcmMap.put("ISO-8859-4",        "ISO_IR 110");
    JavDcmMap.put("ISO-8859-5",        "ISO_IR 144");
    JavDcmMap.put("ISO-8859-6",        "ISO_IR 127");
    JavDcmMap.put("ISO-8859-7",        "ISO_IR 126");
    JavDcmMap.put("ISO-8859-8",        "ISO_IR 138");
    JavDcmMap.put("ISO-8859-9",        "ISO_IR 148");
    JavDcmMap.put("JIS_X0201",         "ISO_IR 13");
    JavDcmMap.put("TIS-620",           "ISO_IR 166");
    
    //Build the JavHl7Map
    JavHl7Map.put("US-ASCII",       "ASCII");
    JavHl7Map.put("ISO-8859-1",     "8859/1");
    JavHl7Map.put("ISO-8859-2",     "8859/2");
    JavHl7Map.put("ISO-8859-3",     "8859/3");
    JavHl7Map.put("ISO-8859-4",     "8859/4");
    JavHl7Map.put("ISO-8859-5",     "8859/5");
    JavHl7Map.put("ISO-8859-6",     "8859/6");
    JavHl7Map.put("ISO-8859-7",     "8859/7");
    JavHl7Map.put("ISO-8859-8",     "8859/8");
    JavHl7Map.put("ISO-8859-9",     "8859/9");
    JavHl7Map.put("JIS_X0201",      "ISO IR13"); 
    // Stored as "X-JIS0208", so java2hl7("x-JIS0208") still matches after upper-casing.
    JavHl7Map.put("X-JIS0208",      "ISO IR87"); 
    JavHl7Map.put("ISO-2022-JP",    "ISO 2022-1994");
    JavHl7Map.put("BIG5",           "BIG-5");
    JavHl7Map.put("UTF-8",          "UNICODE UTF-8");
    JavHl7Map.put("UTF-16",         "UNICODE UTF-16");

    //Build the DcmHl7Map
    DcmHl7Map.put("ISO_IR 100",    "8859/1");
    DcmHl7Map.put("ISO_IR 101",    "8859/2");
    DcmHl7Map.put("ISO_IR 109",    "8859/3");
    DcmHl7Map.put("ISO_IR 110",    "8859/4");
    DcmHl7Map.put("ISO_IR 144",    "8859/5");
    DcmHl7Map.put("ISO_IR 127",    "8859/6");
    DcmHl7Map.put("ISO_IR 126",    "8859/7");
    DcmHl7Map.put("ISO_IR 138",    "8859/8");
    DcmHl7Map.put("ISO_IR 148",    "8859/9");
    // The HL7 name here differs from JavHl7Map's "ISO IR13", so hl72dicom("ISO IR13") returns null
    // while hl72java maps it to "JIS_X0201".
    DcmHl7Map.put("ISO_IR 13",     "JIS X 0201-1976");
  }
  
  private CharsetMapper()
  {
  }
  
  public static String java2dicom(String javacharset)
  {
    return JavDcmMap.get(javacharset.trim().toUpperCase());
  }
  
  public static String dicom2java(String dicomcharset)
  {
    return JavDcmMap.rget(dicomcharset.trim().toUpperCase());
  }
  
  public static String java2hl7(String javacharset)
  {
    return JavHl7Map.get(javacharset.trim().toUpperCase());
  }
  
  /**
   * The two aliases are compared on trimmed but not upper-cased input. So "UNICODE" becomes
   * "UNICODE UTF-8" and resolves to "UTF-8", while "unicode" skips the alias, is upper-cased to
   * "UNICODE" and finds nothing.
   */
  public static String hl72java(String hl7charset)
  {
    // A plain "UNICODE" charset is treated as UTF-8
    if(hl7charset.trim().equals("UNICODE"))
    {
      hl7charset = "UNICODE UTF-8";  
    }
    // "ISO IR6" is treated as ASCII
    if(hl7charset.trim().equals("ISO IR6"))
    {
      hl7charset = "ASCII";
    }
    
    return JavHl7Map.rget(hl7charset.trim().toUpperCase());
  }
  
  public static String dicom2hl7(String dicomcharset)
  {
    return DcmHl7Map.get(dicomcharset.trim().toUpperCase());
  }
  
  public static String hl72dicom(String hl7charset)
  {
    return DcmHl7Map.rget(hl7charset.trim().toUpperCase());
  }
  
  /**
   * Reads DcmHl7Map rather than JavDcmMap, so only DICOM names with an HL7 counterpart are listed.
   */
  public static String[] getdicomcharsets()
  {
    List<String> list = new ArrayList<String>(DcmHl7Map.keySet());
    Collections.sort(list);
    return list.toArray(new String[]{});
  }

  public static String[] getjavacharsets()
  {
    List<String> list = new ArrayList<String>(JavDcmMap.keySet());
    Collections.sort(list);
    return list.toArray(new String[]{});
  }
  
  public static String[] gethl7charsets()
  {
    // Takes the values of DcmHl7Map only, so HL7 names without a DICOM entry, such as "ASCII", are
    // absent. Natural string order puts "8859/1" before "JIS X 0201-1976".
    List<String> list = new ArrayList<String>(DcmHl7Map.valueSet());
    Collections.sort(list);
    return list.toArray(new String[]{});
  }
}
