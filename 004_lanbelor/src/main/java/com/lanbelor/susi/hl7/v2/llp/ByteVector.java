package com.lanbelor.susi.hl7.v2.llp;

import java.util.Arrays;

/**
 * A growable byte buffer: bytes are added one by one and read back as one array.
 */
public class ByteVector
{
  private byte[] data;
  private int    size = 0;

  public ByteVector(int initialCapacity)
  {
    data = new byte[Math.max(initialCapacity, 16)];
  }

  public void addElement(byte b)
  {
    if (size == data.length)
    {
      data = Arrays.copyOf(data, data.length * 2);
    }
    data[size++] = b;
  }

  /**
   * @return a copy of exactly the bytes added so far
   */
  public byte[] getarray()
  {
    return Arrays.copyOf(data, size);
  }
}
