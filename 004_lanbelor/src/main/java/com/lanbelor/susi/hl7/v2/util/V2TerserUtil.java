/*
 * Reads and writes HL7 v2 values. `read` fetches a Terser path, and on failure either raises an
 * SException or traces and returns null, depending on the flag. `setField` splits a value into
 * repetitions and parses each one into the matching repetition of a segment field, using the
 * message's own encoding characters.
 */
package com.lanbelor.susi.hl7.v2.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHL7V2Client;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Wrapper around Terser: read errors either raise an SException or are traced and yield null.
 */

public class V2TerserUtil
{
   public static String read
   (
      Terser p_terMessage,
      String p_strAttribut,
      STL p_stlForm,
      boolean p_booThrowTerserError,
      String p_strCOBPath
   ) throws SException
   {
      try
      {      
         return p_terMessage.get(p_strAttribut);
      }
      catch (HL7Exception p_Exception)
      {
         if (p_booThrowTerserError)
         {
            throw new SException
            (
               SExceptionInfoHL7V2Client.UnableToReadValueUsingTerser, 
               "attribute :" + p_strAttribut + " => " + p_Exception.getMessage(),
               p_strCOBPath,
               p_Exception
            );
         }
         else
         {
            p_stlForm.trace("throwTerserError '" + p_Exception.getMessage() + "' == false - return null");
            return null;
         }
      }
   }

   /* Splits the value at the message's own repetition separator and sets each repetition
    * using the encoding characters defined in the message.
    */
   public static void setField (Segment p_segValue, int p_intFieldValue, String p_strValue) throws HL7Exception
   {
      List<String> lstParts;
      String strRepetitionSeparator;
  
      lstParts = new ArrayList<>();
      // The encoding characters string holds the component separator first and the repetition
      // separator second, so "^~\&" yields "~".
      strRepetitionSeparator = p_segValue.getMessage().getEncodingCharactersValue().substring(1,2);
      if (p_strValue != null && p_strValue.contains(strRepetitionSeparator))
      {
         // Quoting keeps a separator such as "^" or "|" from acting as regex syntax. `split` drops
         // trailing empty parts, so "a~b~" gives two repetitions.
         lstParts = Arrays.asList(p_strValue.split(Pattern.quote(strRepetitionSeparator)));
      }
      else
      {
         // A null value or one without the separator becomes a single repetition 0, and a null
         // value is passed on unchanged.
         lstParts.add(p_strValue);
      }
      
      for (int i = 0; i < lstParts.size(); ++i)
      {
         // The list index is the repetition number, so "a~b" sets repetition 0 to "a" and
         // repetition 1 to "b".
         setField(p_segValue, p_intFieldValue, i, lstParts.get(i));
      }
   }
   

   public static void setField (Segment p_segValue, int p_intFieldValue, int p_intRepetition, String p_strValue) throws HL7Exception
   {
      Type dtt;
      
      dtt = p_segValue.getField(p_intFieldValue, p_intRepetition);
      if (dtt != null)
      {
         // The field separator is fixed to '|' and the remaining encoding characters come from the
         // message.
         new PipeParser().parse(dtt, p_strValue, new EncodingCharacters('|', p_segValue.getMessage().getEncodingCharactersValue()));
      }
   }
}
