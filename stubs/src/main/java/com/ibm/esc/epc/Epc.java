/*
 * Stand-in for the RFID platform's EPC factory: only the member that the premises
 * transformations call (createEpc), plus what a tag key needs. An Epc is a tag's bytes; it
 * serves as the RfidService key of an RfidMap and, decoded per the EPC Tag Data Standard
 * (SGTIN-96 and GID-96), as the EpcService giving tag and identity URIs.
 */
package com.ibm.esc.epc;

import com.ibm.esc.epc.service.EpcService;
import com.ibm.esc.rfid.service.RfidService;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An RFID tag id and the Electronic Product Code it holds.
 */
public class Epc implements EpcService, RfidService, Serializable
{
  private static final long serialVersionUID = 1L;

  /** Header byte of an SGTIN-96 code. */
  private static final int SGTIN_96_HEADER = 0x30;

  /** Header byte of a GID-96 code. */
  private static final int GID_96_HEADER = 0x35;

  /** Bits of the SGTIN company prefix, by partition value 0..6; the item reference has 44 less these. */
  private static final int[] COMPANY_PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};

  /** The tag id. */
  private final byte[] bytes;

  /**
   * @param bytes the tag id
   */
  public Epc(byte[] bytes)
  {
    this.bytes = (byte[]) bytes.clone();
  }

  /**
   * Creates the EPC held in the first bytes of a tag id.
   *
   * @param tagBytes the tag id
   * @param length how many of its bytes to use
   * @return the EPC, or null when the bytes cannot be parsed
   */
  public static EpcService createEpc(byte[] tagBytes, int length)
  {
    if (tagBytes == null || length <= 0 || length > tagBytes.length)
    {
      return null;
    }
    return new Epc(Arrays.copyOf(tagBytes, length));
  }

  public String toTag()
  {
    String[] uris = decode();
    return uris == null ? null : "urn:epc:tag:" + uris[0];
  }

  public String toId()
  {
    String[] uris = decode();
    return uris == null ? null : "urn:epc:id:" + uris[1];
  }

  public int getTagIdLength()
  {
    return bytes.length * 8;
  }

  public byte[] getBytes()
  {
    return (byte[]) bytes.clone();
  }

  public String toRawTag()
  {
    return "urn:epc:raw:" + getTagIdLength() + ".x" + toString();
  }

  /**
   * @return the tag id in upper case hex
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++)
    {
      buffer.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
      buffer.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
    }
    return buffer.toString();
  }

  public boolean equals(Object other)
  {
    return other instanceof Epc && Arrays.equals(bytes, ((Epc) other).bytes);
  }

  public int hashCode()
  {
    return Arrays.hashCode(bytes);
  }

  /**
   * Decodes the code's fields.
   *
   * @return the tag URI and identity URI bodies (after urn:epc:tag: and urn:epc:id:), or null
   *         for a scheme other than SGTIN-96 and GID-96
   */
  private String[] decode()
  {
    if (bytes.length != 12)
    {
      return null;
    }
    int header = bytes[0] & 0xFF;
    if (header == SGTIN_96_HEADER)
    {
      int partition = (int) bits(11, 3);
      if (partition >= COMPANY_PREFIX_BITS.length)
      {
        return null;
      }
      int companyBits = COMPANY_PREFIX_BITS[partition];
      String ids = pad(bits(14, companyBits), 12 - partition) + "."
          + pad(bits(14 + companyBits, 44 - companyBits), 1 + partition) + "." + bits(58, 38);
      return new String[] {"sgtin-96:" + bits(8, 3) + "." + ids, "sgtin:" + ids};
    }
    if (header == GID_96_HEADER)
    {
      String ids = bits(8, 28) + "." + bits(36, 24) + "." + bits(60, 36);
      return new String[] {"gid-96:" + ids, "gid:" + ids};
    }
    return null;
  }

  /** Returns count bits starting at bit from (0 = most significant) as a number. */
  private long bits(int from, int count)
  {
    BigInteger value = new BigInteger(1, bytes).shiftRight(bytes.length * 8 - from - count);
    return value.and(BigInteger.ONE.shiftLeft(count).subtract(BigInteger.ONE)).longValue();
  }

  /** Returns the number in decimal, padded with zeros to the given digits. */
  private static String pad(long value, int digits)
  {
    StringBuffer buffer = new StringBuffer(Long.toString(value));
    while (buffer.length() < digits)
    {
      buffer.insert(0, '0');
    }
    return buffer.toString();
  }
}
