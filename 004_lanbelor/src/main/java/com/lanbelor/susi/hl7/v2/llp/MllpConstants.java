package com.lanbelor.susi.hl7.v2.llp;

/**
 * Constants used in the MLLP protocol
 *
 */
public class MllpConstants
{
  /**
   * The character byte value representing the end of the message over HL7 most of the cases <FS> ASCII Code 28
   */
  public static final char END_MESSAGE = 28;
  
  /**
   * The character byte value representing the start of the message over HL7 most of the cases <VT> ASCII Code 11
   */
  public static final char START_MESSAGE = 11;
  
  /**
   * The segment terminator <CR> ASCII Code 13
   */
  public static final char LAST_CHARACTER = 13;

  /**
   * Escape character <ESC> starting the ISO 2022 shift sequences used with the handling scheme in MSH-20
   */
  public static final char JP_ESCAPE_CHARACTER = 27;
}
