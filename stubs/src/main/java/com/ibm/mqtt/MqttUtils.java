package com.ibm.mqtt;

/**
 * Stand-in for the MQTT client library's byte array helpers (outside code):
 * only the members the broker's persistence calls.
 */
public class MqttUtils {

	/**
	 * @return a copy of len bytes of data starting at offset
	 */
	public static byte[] SliceByteArray(byte[] data, int offset, int len) {
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		return out;
	}

	/**
	 * @return a followed by b
	 */
	public static byte[] concatArray(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
