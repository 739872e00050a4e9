/*
 * Checks CryptoHash against the platform's SHA-1. The long form must equal the digest's first
 * eight bytes read big-endian, and the array form writes the 20-byte digest at the start of a
 * larger buffer.
 */
package com.ibm.micro.internal.uuid;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class CryptoHashTest {

    /** Both forms give the leading bytes of the SHA-1 digest, across the block padding lengths. */
    @Test
    public void hashesAreLeadingBytesOfSha1() throws Exception {
        Random random = new Random(7);
        for (int length : new int[] { 0, 1, 55, 56, 63, 64, 65, 200 }) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);

            assertEquals(ByteBuffer.wrap(sha1).getLong(), CryptoHash.hash(data));

            byte[] out = new byte[24];
            // The 7 that the test reads back at index 23 shows that bytes past the digest are left
            // alone.
            Arrays.fill(out, (byte) 7);
            CryptoHash.hash(data, out);
            assertArrayEquals(sha1, Arrays.copyOf(out, 20));
            assertEquals(7, out[23]);
        }
    }
}
