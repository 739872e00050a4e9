/*
 * Stand-in for the RFID platform's EPC interface: only the members that the premises
 * transformations call.
 */
package com.ibm.esc.epc.service;

/**
 * An Electronic Product Code decoded from a tag's bytes.
 */
public interface EpcService
{
  /**
   * @return the EPC tag URI, or null when the tag's scheme is not known
   */
  String toTag();

  /**
   * @return the EPC pure identity URI, or null when the tag's scheme is not known
   */
  String toId();
}
