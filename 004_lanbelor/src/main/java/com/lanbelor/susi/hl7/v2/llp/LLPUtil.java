package com.lanbelor.susi.hl7.v2.llp;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.model.Group;

import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.translog.log.msg.STL;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Wrapper Class for helper methods
 *
 */
public class LLPUtil
{
  /**
   * get the MSH Segment String (to be used for parsing) 
   *
   * @param data HL7 message bytes containing the MSH segment
   * @param log logging interface
   * @return String with the MSH segment without the terminating <CR> character
   * @throws LLPException if the data contains no MSH segment
   */
  public static String retrieveMSHFromHL7(byte[] data, STL log) throws LLPException
  {
    String rawdata;
    try
    {
      // US-ASCII maps each byte to one char, so indexes in rawdata equal byte offsets. The MSH
      // delimiters are ASCII.
      rawdata = new String(data,"US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      LLPException eb = new LLPException(e.getMessage(), e);
      eb.setStackTrace(e.getStackTrace());
      throw eb;
    }

    // The first "MSH" anywhere is taken, so leading bytes such as a start-of-block character are
    // skipped.
    int locStartMSH = rawdata.indexOf("MSH");        
    if (locStartMSH < 0)
    {
      throw new LLPException("Message not starting with MSH segment.");
    }
    // Without a CR, the segment runs to the end of the data.
    int locEndMSH = rawdata.indexOf('\r', locStartMSH + 1);
    if (locEndMSH < 0)
    {
      locEndMSH = rawdata.length();
    }   
    return rawdata.substring(locStartMSH, locEndMSH);
  }
  
  /**
   * Retrieve a List of all the Java charsets to be used to decode a HL7 Message.
   * The List contains a single element when only one charset is being used for the data.
   * When multiple charsets are being used first is the default, the other come in sequence as declared in MSH-18 
   * @param msh a String containing the MSH Segment of the received HL7 message
   * @param stl logging interface.
   * @return a List containing the java charset names (IANA standard)
   */
  public static List<String> retrieveJavaCharsetFromMSH(String msh, STL stl) throws LLPException
  {
    final String             defaultJavaCharsetName = SSysCfgImpl.instance().getHL7Encoding();
    // The character after "MSH" is MSH-1, the field separator. A string shorter than four
    // characters throws StringIndexOutOfBoundsException.
    String fieldSep     = String.valueOf(msh.charAt(3));
    // MSH-1 is the separator itself, so MSH-n sits at index n-1: index 17 is MSH-18 and index 19
    // is MSH-20. split drops trailing empty fields, hence the length checks.
    String[] splitteddata  = split(msh, fieldSep);
    
    // If MSH-20 maps to a Java charset, e.g. "ISO 2022-1994" to "ISO-2022-JP", only that charset
    // is returned and MSH-18 is not read.
    if(splitteddata.length > 19 && splitteddata[19] != null)
    {
      String mappedCharset = CharsetMapper.hl72java(splitteddata[19]);
      if(mappedCharset != null)
      {
        return Arrays.asList(new String[]{mappedCharset});
      }
    }
    
    List<String> charsets = new ArrayList<String>();
    
    if(splitteddata.length > 17 && splitteddata[17] != null && splitteddata[17].trim().length() > 0)
    { // The current segment contains a charset value in MSH-18
      String charsetValue = splitteddata[17];
      stl.trace("LLPUtil.retrieveJavaCharsetFromHL7: Found a charset encoding in MSH-18:" + charsetValue );

      // MSH-2 starts at index 4, so index 5 is its repetition separator.
      String repetitionSign = String.valueOf(msh.charAt(5));
      String [] charsetRepetitions = split(charsetValue,repetitionSign);
      // With "~", "8859/1~8859/7" gives [ISO-8859-1, ISO-8859-7]. "~8859/7" has an empty first
      // repetition, so the configured default goes first.
      if(charsetRepetitions[0] != null && charsetRepetitions[0].trim().length() != 0)
      {
        for(String charsetRepetition: charsetRepetitions)
        {
          if(charsetRepetition != null && charsetRepetition.trim().length() > 0)
          {
            charsets.add(CharsetMapper.hl72java(charsetRepetition.trim()));
          }
        }
      }
      else //Default is empty, other (Multiple Charset Support)
      {
        charsets.add(defaultJavaCharsetName); //Default 
        
        for(int i= 1; i <charsetRepetitions.length; i++)
        {
          if(charsetRepetitions[i] != null && charsetRepetitions[i].trim().length() > 0)
          {
            charsets.add(CharsetMapper.hl72java(charsetRepetitions[i].trim()));
          }
        }
      }
    }
    else
    { // Return system value
      charsets.add(defaultJavaCharsetName); //Default 
      
      final String alternateEncoding =  SSysCfgImpl.instance().getHL7AlternateEncoding();
      // The configured alternate encoding is appended only when it is set.
      if(alternateEncoding != null)
      {
        charsets.add(alternateEncoding); //Alternate Encoding
      }
      stl.trace("LLPUtil.retrieveJavaCharsetFromHL7:MSH-18 is empty, no charset encoding found. Use default Java encoding:" + Arrays.toString(charsets.toArray()));
    }
    return charsets;
  }
  
  /**
   * Retrieve the alternate character set handling scheme.
   * 
   * @param msh a String containing the MSH Segment of the received HL7 message
   * @param stl logging interface
   * @return a String object containing the name of the Handling Scheme
   */
  public static String retrieveAlternateCharacterSetHandlingSchemeFromMSH(String msh, STL stl) throws LLPException
  {
    String ret             = null;
    String fieldSep        = String.valueOf(msh.charAt(3));
    String [] splitteddata = split(msh,fieldSep);
    
    // Blank or missing MSH-20 falls back to the configured scheme, which may be null.
    if(splitteddata.length > 19 && splitteddata[19] != null && splitteddata[19].trim().length() > 0)
    { // The current segment does contain a handling scheme in MSH-20 
      stl.trace("LLPUtil.retrieveJavaCharsetFromHL7: Found an Alternate Character Set Handling Scheme in MSH-18:" + splitteddata[19]);
      
      ret = splitteddata[19];
    }
    else
    { //Return System default scheme
      String defaultAlternateCharacterSetHandlingScheme = SSysCfgImpl.instance().getAlternateCharacterSetHandlingScheme();
      stl.trace("LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH:MSH-20 is empty. Use default Alternate Character Set Handling Scheme:" + defaultAlternateCharacterSetHandlingScheme);
      ret = defaultAlternateCharacterSetHandlingScheme;
    }
    return ret;
  }
  
  /**
   * Helper method creating a string array with character composition
   * <ul>
   * <li> Empty parts (..) will be used given the null string
   * <li> The first part of string up to the first delimiter will return null for an empty string
   * </ul>
   * 
   * @param composite the Object containing the delimiters
   * @param delim the string containing all delimiters (Splitter)
   * @return composite string array
   */
  public static String[] split(String composite, String delim) 
  {
    // Break components with a string tokenizer
    ArrayList<String> components = new ArrayList<String>();
    if (composite == null) composite = "";
    if (delim == null) delim = "";
    // With returnDelims true, each delimiter character comes back as its own token. A null
    // composite gives an empty array.
    StringTokenizer tok = new StringTokenizer(composite, delim, true);
    // Starting true makes a leading delimiter yield a leading null, e.g. "|a" gives [null, "a"].
    // "a||b" gives ["a", null, "b"], while "a|" gives just ["a"].
    boolean previousTokenWasDelim = true;
    while (tok.hasMoreTokens()) 
    {
      String thisTok = tok.nextToken();
      // Delimiter tokens are one character long, so this equality holds only for a
      // single-character delim.
      if (thisTok.equals(delim)) 
      {
        //this is a delimiter - leave it out, but if the previous token we returned
  	    //was a delimiter as well, then that indicates that a component
  	    //that has one less instance of 'delim' than the current component
  	    //contains only the text ""
        if (previousTokenWasDelim) 
          components.add(null);
        previousTokenWasDelim = true;
      }
      else 
      {
        //this is a nondelimiter - add it
        components.add(thisTok);
        previousTokenWasDelim = false;
      }
    }
    String ret[] = new String[components.size()];
    for(int i = 0; i < components.size(); i++)
      ret[i] = components.get(i);
    return ret;
  }

  /**
   * Retrieve the Group name that containing a specific HL7 Segment based on the HL7 specification
   * @param msg the Group to look for the specific Segment.
   * @param segmentName the name of the HL7 segment to look for 
   * @return String containing the name of the HL7 group (i.e: OBX_PATIENTGrouP) or null if not found
   * @throws HL7Exception Embedded Exceptions
   */
  public static String getGroupName(Group msg, String segmentName) throws HL7Exception
  {
    String ret = null;
    // A null group or segment name returns null.
    if(msg!=null && segmentName!=null)
    {
      String[] names = msg.getNames();
      for(String name: names)
      {
        // Only direct child groups are searched, one level deep. The first in getNames() order
        // that contains the segment wins.
        if(msg.isGroup(name))
        {
          if(Arrays.asList(((Group)msg.get(name)).getNames()).contains(segmentName))
          {
            ret = name;
            break;
          }
        }
      }
    }
    return ret;
  }
}
