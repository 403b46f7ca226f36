package com.lanbelor.susi.hl7.v2.llp;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * Handles the encoding containing escape sequences according to HL7 Specification
 *
 */
public class EncodingHandler
{
  
  /**
   * Encode Message
   * Helper method to encode a HL7 message containing Escape Sequences
   * @param message        String containing the message to be encoded
   * @param charsets       list with charsets used in the encoding. (first is default)
   * @param handlingScheme String containing the Encoding Scheme Specified in MSH-20
   * 
   * @return byte array representing the message
   * @throws Exception if a character cannot be encoded with any of the charsets
   */
  public static byte[] encode(String message, List<String> charsets, String handlingScheme) throws Exception
  {
    // One encoder per charset, in list order. The first is the default and the starting state, and
    // an empty list fails at encoders.get(0).
    List<CharsetEncoder> encoders   = new ArrayList<CharsetEncoder>(); 
    for(int i=0; i<charsets.size(); i++)
    {
      encoders.add(Charset.forName(charsets.get(i)).newEncoder());
    }
    final ByteVector byteVector     = new ByteVector(1024);
    CharsetEncoder lastEncoder      = encoders.get(0);
    int lastEncodedCharIndex        = 0;
    // Characters accumulate in a run until the active encoder cannot encode one. The run is then
    // flushed and a shift sequence is written before switching. Example with [US-ASCII, x-JIS0208]
    // and scheme "ISO 2022-1994": "AB" followed by a JIS X 0208 character gives 0x41 0x42, then
    // the JIS0208_ISO_2022 bytes, then that character's bytes.
    for(int i = 0; i < message.length() ; i++)
    {
      final char currentChar = message.charAt(i);
      
      if(lastEncoder.canEncode(currentChar) == false) //Current encoder is not able to encode the current character
      {
        // Flushes the run since the last switch. The run is empty when the very first character
        // already needs another charset.
        final ByteBuffer byteBuffer = lastEncoder.charset().encode(message.substring(lastEncodedCharIndex, i));
        while(byteBuffer.hasRemaining())
        {
          byteVector.addElement(byteBuffer.get());
        }
        lastEncodedCharIndex = i;
        boolean found = false;
        // Encoders are tried in list order, so the earliest charset able to encode the character
        // wins, even the default.
        for(CharsetEncoder encoder: encoders)//Finding an encoder able to encode the character
        {
          if(encoder.canEncode(currentChar))
          {
            // A switch needs a SHIFT for that charset's canonical name under the given scheme.
            // Without one the message cannot be encoded.
            SHIFT shift = SHIFT.getSHIFT(encoder.charset().name(), handlingScheme);
            if(shift == null)
            {
              throw new Exception("Parser Unable to handle the following Character " + currentChar);  
            }
            lastEncoder = encoder;
            byte [] shiftBytes = shift.bytes;
            for(int k = 0; k < shiftBytes.length; k++)
            {
              byteVector.addElement(shiftBytes[k]);
            }
            found = true;
            break;
          }
        }
        if(found == false)
        {
          throw new Exception("Parser Unable to handle the following Character " + currentChar);
        }
      }
    }
    // The remaining run is encoded with whichever encoder was active last.
    CharBuffer charBuffer = CharBuffer.wrap(message.substring(lastEncodedCharIndex, message.length()).toCharArray());
    
    ByteBuffer byteBuffer = lastEncoder.encode(charBuffer);
    while(byteBuffer.hasRemaining())
    {
        byteVector.addElement(byteBuffer.get());
    }

    return byteVector.getarray();
  }
  
  /**
   * Decode Escape Sequences in a byte array
   * @param bytes the array to hold the bytes holding the escape sequences
   * @param charsets   list with charsets used in the decoding. (first is default)
   * @param escapeCharacter character identifying Defined Conversion according to HL7 Specification.
   * @param handlingScheme String containing the Encoding Scheme Specified in MSH-20
   * @return String containing the message
   * @throws CharacterCodingException if the an error happens while decoding characters (enconding mismatches)
   */
  public static String decode(byte [] bytes, List<String> charsets, byte escapeCharacter, String handlingScheme) throws CharacterCodingException
  {
    List<CharsetDecoder> decoders   = new ArrayList<CharsetDecoder>(); 
    for(int i=0; i<charsets.size(); i++)
    {
      decoders.add(Charset.forName(charsets.get(i)).newDecoder());
    }
    
    final StringBuffer buffer       = new StringBuffer();
    int lastEncodedCharIndex        = 0;
    byte[] tmp                      = null;
    // Decoding starts in the first charset. After that, the charset comes only from each matched
    // shift sequence.
    CharsetDecoder lastDecoder      = decoders.get(0);
    
    int i = 0;
    while(i < bytes.length)
    {
      // Either the ISO 2022 escape byte or the MSH escape character may start a shift. A byte that
      // starts no known sequence stays ordinary data.
      if(bytes[i] == MllpConstants.JP_ESCAPE_CHARACTER || bytes[i] == escapeCharacter)
      {
        tmp                         = Arrays.copyOfRange(bytes, lastEncodedCharIndex, i);
        final SHIFT shift           = SHIFT.getSHIFT(bytes, i, handlingScheme);
        if(shift != null)
        {
          // Bytes since the previous switch are decoded with the charset active for them.
          // Malformed input raises CharacterCodingException.
          CharBuffer charBuffer     = lastDecoder.decode(ByteBuffer.wrap(tmp));
          buffer.append(charBuffer);
          lastDecoder               = shift.charset.newDecoder();
          // The shift bytes themselves are skipped and never decoded.
          i                        += shift.bytes.length;
          lastEncodedCharIndex      = i;
          continue;
        }
      }
      i++;
    }
    tmp                             = Arrays.copyOfRange(bytes, lastEncodedCharIndex, bytes.length);
    CharBuffer charBuffer           = lastDecoder.decode(ByteBuffer.wrap(tmp));
    buffer.append(charBuffer);
    return buffer.toString();
  }
  
  /**
   * Enum holding the different states of character set used when decoding 
   *
   */
  private enum SHIFT
  {
    /**
     * All sequences are three bytes and belong to the scheme "ISO 2022-1994". A null or different
     * scheme matches none of them.
     */
    ASCII_ISO_2022("ISO 2022-1994",new byte[]{0x1B, 0x28, 0x42},"US-ASCII"),
    JIS0208_ISO_2022("ISO 2022-1994",new byte[]{0x1B, 0x24, 0x42},"x-JIS0208"),
    JIS0201_ISO_2022("ISO 2022-1994",new byte[]{0x1B, 0x29, 0x49},"JIS_X0201");
    
    /**
     * Constructor for Enum values
     * @param handlingScheme the HL7 field MSH-20 value
     * @param bytes the byte array of bytes composing the shift escape character
     * @param charset the charset used according to the shift escape character
     */
    private SHIFT(String handlingScheme, byte [] bytes, String charset)
    {
      this.handlingScheme = handlingScheme;
      this.bytes          = bytes;
      // Resolved when the enum is initialised. An unsupported charset name makes the first use of
      // SHIFT fail with an initializer error.
      this.charset        = Charset.forName(charset);
    }
    
    private byte [] bytes;
    private String  handlingScheme;
    private Charset charset;
    
    /**
     * Get the SHIFT enum instance matching a given escape sequence
     * @param bytes the array to hold the bytes holding the SHIFT escape sequences
     * @param offset specifies the offset to find the sequence in the array
     * @param handlingScheme String containing the Encoding Scheme Specified in MSH-20
     * 
     * @return the matching SHIFT or null if none matches
     */
    public static SHIFT getSHIFT(byte [] bytes, int offset, String handlingScheme)
    {
      SHIFT ret = null;
      for(SHIFT shift: SHIFT.values())
      {
        if(offset + shift.bytes.length > bytes.length)
        {
          continue; // sequence would run past the end of the data
        }
        byte [] bytesToCompare = new byte[shift.bytes.length]; 
        System.arraycopy(bytes, offset , bytesToCompare, 0, shift.bytes.length);
        // The first constant in declaration order matching both bytes and scheme wins. A null
        // scheme never matches.
        if(Arrays.equals(shift.bytes, bytesToCompare) && shift.handlingScheme.equals(handlingScheme))
        {
          ret = shift;
          break;
        }
      }
      return ret;
    }
    
    /**
     * Get the SHIFT enum instance containing the specified charset and handling scheme from MSH-20 
     * @param charset the charset name (Java compliant)
     * @param handlingScheme the MSH-20 value
     * @return SHIFT enum instance representing.
     */
    public static SHIFT getSHIFT(String charset, String handlingScheme)
    {
      SHIFT ret = null;
      for(SHIFT shift: SHIFT.values())
      {
        // Compares canonical Charset names, so callers must pass charset.name() rather than an
        // alias.
        if(shift.charset.name().equals(charset) && shift.handlingScheme.equals(handlingScheme))
        {
          ret = shift;
          break;
        }
      }
      return ret;
    }
  }
  
  /**
   * Converts a Hex String to its corresponding bytes.
   * @param hexString Hex String to convert.
   * @return array of bytes.
   */
  public static byte[] hexToBytes(String hexString) 
  {
    // Expects two hex digits per byte, e.g. "0A1B" gives {0x0A, 0x1B}.
    HexBinaryAdapter adapter = new HexBinaryAdapter();
    return adapter.unmarshal(hexString);
  }
}
