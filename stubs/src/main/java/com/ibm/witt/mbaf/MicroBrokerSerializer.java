/*
 * Stand-in for the RFID platform's MBAF serialization service: the body format is the one the
 * premises transformations' own fallback codec (MbafBaseTransformation) writes and reads, so
 * the two agree.
 */
package com.ibm.witt.mbaf;

import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The MBAF serialization service: a type code and the value, in a Java object stream.
 */
public class MicroBrokerSerializer implements MicroBrokerSerializationService
{
  public Object decode(byte[] data) throws ClassNotFoundException, IOException
  {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
    try
    {
      int type = in.readInt();
      switch (type)
      {
        case 0x0: return null;
        case 0x1: return Byte.valueOf(in.readByte());
        case 0x2: return Short.valueOf(in.readShort());
        case 0x3: return Boolean.valueOf(in.readBoolean());
        case 0x4: return Integer.valueOf(in.readInt());
        case 0x5: return in.readUTF();
        case 0x6: return Float.valueOf(in.readFloat());
        case 0x7: return Double.valueOf(in.readDouble());
        case 0x8: return Long.valueOf(in.readLong());
        case 0x9: return in.readUTF();
        case 0xA: return in.readObject();
        default: throw new IOException("unrecognized object type: " + type + "; unable to decode message");
      }
    }
    finally
    {
      in.close();
    }
  }

  public byte[] encode(boolean data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x3);
    out.writeBoolean(data);
    return finish(bytes, out);
  }

  public byte[] encode(byte data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x1);
    out.writeByte(data);
    return finish(bytes, out);
  }

  public byte[] encode(short data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x2);
    out.writeShort(data);
    return finish(bytes, out);
  }

  public byte[] encode(int data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x4);
    out.writeInt(data);
    return finish(bytes, out);
  }

  public byte[] encode(long data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x8);
    out.writeLong(data);
    return finish(bytes, out);
  }

  public byte[] encode(float data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x6);
    out.writeFloat(data);
    return finish(bytes, out);
  }

  public byte[] encode(double data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x7);
    out.writeDouble(data);
    return finish(bytes, out);
  }

  public byte[] encode(String data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0x5);
    out.writeUTF(data);
    return finish(bytes, out);
  }

  /**
   * Writes the object serialized under type 10, as the fallback codec does for any object.
   *
   * @see MicroBrokerSerializationService#encode(Object)
   */
  public byte[] encode(Object data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = start(bytes, 0xA);
    out.writeObject(data);
    return finish(bytes, out);
  }

  private static ObjectOutputStream start(ByteArrayOutputStream bytes, int type) throws IOException
  {
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeInt(type);
    return out;
  }

  private static byte[] finish(ByteArrayOutputStream bytes, ObjectOutputStream out) throws IOException
  {
    out.close();
    return bytes.toByteArray();
  }
}
