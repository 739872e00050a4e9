/*
 * Stand-in for the RFID platform's tag interface: only the members that the premises
 * transformations call. Its toString() is the tag id in hex; com.ibm.esc.epc.Epc implements it.
 */
package com.ibm.esc.rfid.service;

/**
 * An RFID tag, the key of an RfidMap.
 */
public interface RfidService
{
  /**
   * @return the length of the tag id in bits
   */
  int getTagIdLength();

  /**
   * @return the bytes of the tag id
   */
  byte[] getBytes();

  /**
   * @return the raw EPC URI of the tag, urn:epc:raw:&lt;bits&gt;.x&lt;hex&gt;
   */
  String toRawTag();
}
