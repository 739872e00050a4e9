/*
 * Stand-in for the RFID platform's list of reads of one tag: only the member that the premises
 * transformations call, plus its constructor.
 */
package com.ibm.esc.rfid;

import java.io.Serializable;

/**
 * The reads of one tag.
 */
public class RfidReads implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final RfidRead[] reads;

  /**
   * @param reads the reads of the tag
   */
  public RfidReads(RfidRead[] reads)
  {
    this.reads = reads;
  }

  /**
   * @return the reads of the tag
   */
  public RfidRead[] getRfidReads()
  {
    return reads;
  }
}
