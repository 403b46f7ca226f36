/*
 * Converts raw HL7 message bytes into a String, taking the charsets and the handling scheme from
 * the message's own MSH segment through LLPUtil. A single charset or a missing scheme means one
 * plain decode. Otherwise EncodingHandler switches decoders at shift sequences, using the escape
 * character read from the MSH encoding characters.
 */
package com.lanbelor.susi.hl7.v2.llp;

import ca.uhn.hl7v2.llp.LLPException;

import com.lanbelor.translog.log.msg.STL;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.List;

public class TmedLLPDecoder
{
  private STL stl;

  public TmedLLPDecoder(STL stl)
  {
    this.stl = stl;
  }

  public String decode( byte [] bytes )
      throws CharacterCodingException, LLPException
  {
    String ret = null;

    if ( bytes != null ) {
      // Decode the message
      String msh = LLPUtil.retrieveMSHFromHL7( bytes, stl );
      String encodingScheme = LLPUtil.retrieveAlternateCharacterSetHandlingSchemeFromMSH( msh, stl );

      List<String> charsets = LLPUtil.retrieveJavaCharsetFromMSH( msh, stl );

      stl.trace(
        "TmedLLPDecoder decoding Message using charset:" + Arrays.toString( charsets.toArray() )
      );

      // When MSH-20 itself maps to a Java charset, such as "ISO 2022-1994" to "ISO-2022-JP", the
      // list has one entry and this branch decodes with it. A newly created decoder reports
      // malformed bytes, so they throw CharacterCodingException rather than being replaced.
      if ( ( charsets.size() == 1 ) || ( encodingScheme == null ) ) {
        // decode with the first charset only
        Charset charset = Charset.forName( charsets.get( 0 ) );

        ByteBuffer res = ByteBuffer.wrap( bytes );
        CharsetDecoder decoder = charset.newDecoder();
        CharBuffer cbuf = decoder.decode( res );

        ret = cbuf.toString();
      } else {
        // Transform hl7 String with defined encoding into java String
        ret = EncodingHandler.decode(
          bytes, charsets, (byte) msh.charAt( 6 ), encodingScheme
        );
      }

      stl.trace( "TmedLLPDecoder Message decoded. length:" + ret.length() );
    }

    // Null only when the input bytes are null.
    return ret;
  }
}
