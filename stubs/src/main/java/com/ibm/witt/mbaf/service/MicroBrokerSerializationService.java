/*
 * Stand-in for the RFID platform's MBAF serialization service interface: only the members that
 * the premises transformations call. com.ibm.witt.mbaf.MicroBrokerSerializer implements it and
 * the stubs bundle registers it under SERVICE_NAME.
 */
package com.ibm.witt.mbaf.service;

import java.io.IOException;

/**
 * Encodes values into MBAF message bodies and decodes them back. A body is a Java object
 * stream holding an int type code (0 null, 1 byte, 2 short, 3 boolean, 4 int, 5 String,
 * 6 float, 7 double, 8 long, 9 char as a String, 10 serialized object) and then the value.
 */
public interface MicroBrokerSerializationService
{
  /** The name the service is registered under. */
  String SERVICE_NAME = MicroBrokerSerializationService.class.getName();

  /**
   * @param data an MBAF message body
   * @return the value it holds
   * @throws ClassNotFoundException when an object's class cannot be loaded
   * @throws IOException when the body is not MBAF
   */
  Object decode(byte[] data) throws ClassNotFoundException, IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(boolean data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(byte data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(short data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(int data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(long data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(float data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(double data) throws IOException;

  /** @param data the value @return its MBAF body @throws IOException on a write error */
  byte[] encode(String data) throws IOException;

  /**
   * @param data a serializable object, or null
   * @return its MBAF body
   * @throws IOException when the object cannot be serialized
   */
  byte[] encode(Object data) throws IOException;
}
