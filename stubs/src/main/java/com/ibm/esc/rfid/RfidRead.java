/*
 * Stand-in for the RFID platform's single tag read: only the members that the premises
 * transformations call, plus its constructor.
 */
package com.ibm.esc.rfid;

import java.io.Serializable;

/**
 * One read of a tag: by which reader and antenna, how many times, and when.
 */
public class RfidRead implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String readerName;
  private final int antenna;
  private final int readCount;
  private final long timestamp;

  /**
   * @param readerName the reader's name
   * @param antenna the antenna number
   * @param readCount how many times the tag was read
   * @param timestamp when, in milliseconds since the epoch
   */
  public RfidRead(String readerName, int antenna, int readCount, long timestamp)
  {
    this.readerName = readerName;
    this.antenna = antenna;
    this.readCount = readCount;
    this.timestamp = timestamp;
  }

  /** @return the antenna number */
  public int getAntenna()
  {
    return antenna;
  }

  /** @return how many times the tag was read */
  public int getReadCount()
  {
    return readCount;
  }

  /** @return when, in milliseconds since the epoch */
  public long getTimestamp()
  {
    return timestamp;
  }

  /** @return the reader's name */
  public String getReaderName()
  {
    return readerName;
  }
}
