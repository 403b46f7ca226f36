package com.lanbelor.susi.hl7.v2.llp;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer: bytes are added one by one and read back as one array.
 */
public class ByteVector extends ByteArrayOutputStream
{
  public ByteVector(int initialCapacity)
  {
    super(Math.max(initialCapacity, 16));
  }

  public void addElement(byte b)
  {
    write(b);
  }

  /**
   * @return a copy of exactly the bytes added so far
   */
  public byte[] getarray()
  {
    return toByteArray();
  }
}
