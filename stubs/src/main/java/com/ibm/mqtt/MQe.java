/*
 * Stub: stands in for the outside MQe utility class. Only the static byte conversions that the
 * MQe trace tools (014_trace) call are here. Numbers are big-endian.
 */
package com.ibm.mqtt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Static conversions between numbers or strings and their byte forms.
 */
public class MQe {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return the 2-byte big-endian short at offset
     */
    public static short byteToShort(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 2).getShort();
    }

    /**
     * @return the 4-byte big-endian int at offset
     */
    public static int byteToInt(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).getInt();
    }

    /**
     * @return the 8-byte big-endian long at offset
     */
    public static long byteToLong(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 8).getLong();
    }

    /**
     * @return the 8 big-endian bytes of the value
     */
    public static byte[] longToByte(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * @return the string of one character per byte
     */
    public static String byteToAscii(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the string of one character per two bytes, high byte first
     */
    public static String byteToUnicode(byte[] data) {
        return new String(data, StandardCharsets.UTF_16BE);
    }

    /**
     * @return two hexadecimal digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"
     */
    public static String byteToHex(byte[] data) {
        StringBuffer buffer = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            buffer.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return buffer.toString();
    }
}
