/*
 * Computes a SHA-1 digest of a byte array. calculate pads the message, runs each 64-byte block
 * through the compression rounds and returns the five 32-bit state words. The two public methods
 * repack those words, either as a long made from the first two words or as big-endian bytes copied
 * into a caller's buffer. No state is kept between calls.
 */
package com.ibm.micro.internal.uuid;

/**
 * CryptoHash computes a SHA-1 style digest of a byte array.
 */
public final class CryptoHash {

	/**
	 * Computes a hash of the data and returns its first 64 bits.
	 */
	public static long hash(byte[] data) {
		int[] intData = calculate(data);
		// The second word is masked so that its sign bit does not spread into the high half of the
		// long.
		return (((long) intData[0]) << 32) | (((long) intData[1]) & 0xFFFFFFFFL);
	}

	/**
	 * Computes a hash of the data and writes as many leading bytes of it as fit into returnHash.
	 */
	public static void hash(byte[] data, byte[] returnHash) {
		int returnHashLength = returnHash.length;
		// An empty buffer returns without hashing; at most 20 bytes are written, and any later
		// bytes of a longer buffer are left untouched.
		if (returnHashLength == 0) {
			return;
		}

		int[] hash = calculate(data);

		int hashIndex = 0;
		// bitsLeft steps through 24, 16, 8 and 0, taking each word's bytes from high to low; at 0
		// it is reset to 32 so the decrement gives 24 for the next word.
		int bitsLeft = 32 - 8;

		for (int i = 0; i < returnHashLength && hashIndex < 5; i++) {
			returnHash[i] = (byte) ((hash[hashIndex]) >>> bitsLeft);

			if (bitsLeft == 0) {
				bitsLeft = 32;
				hashIndex++;
			}

			bitsLeft -= 8;
		}
	}

	private static int[] calculate(byte[] data) {
		// These are the SHA-1 initial state words, which accumulate across blocks.
		int[] returnHash = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };

		int endianBuffer;

		int length = data.length;
		int stringIndex = 0;
		int wordIndex = length / 4;
		boolean done = false;
		boolean last = false;

		int[] words = new int[80];

		while (!done) {
			int i = 0;

			// Packs up to 16 full words per block, big-endian.
			for (; (i < 16 && wordIndex > 0); wordIndex--) {
				words[i] = ((data[stringIndex + 3] & 0xFF)) | ((data[stringIndex + 2] & 0xFF) << 8) | ((data[stringIndex + 1] & 0xFF) << 16)
						| ((data[stringIndex] & 0xFF) << 24);

				i++;
				stringIndex += 4;
			}

			// Fewer than 16 full words means the message ends in this block; last makes sure the 0
			// to 3 leftover bytes and the single padding bit are packed only once, e.g. 2 leftover
			// bytes 0xAA 0xBB give 0xAABB8000.
			if (i < 16) {
				if (!last) {
					int leftOverBytes = length % 4;
					endianBuffer = 0;

					for (int bytePos = 0; bytePos < leftOverBytes; bytePos++) {
						endianBuffer |= (data[stringIndex + bytePos] & 0xFF) << (24 - (bytePos << 3));
					}

					endianBuffer |= (0x1 << (31 - (leftOverBytes << 3)));

					words[i++] = endianBuffer;

					if (i == 15) {
						words[15] = 0;
					}

					last = true;
				}

				// The bit length needs words 14 and 15; if padding reached either, this block is
				// zero-filled and the length goes into one more block on the next pass.
				if (i <= 14) {
					while (i < 14) {
						words[i++] = 0;
					}

					// length >>> 29 holds the high bits of length * 8, and length << 3 holds its
					// low 32 bits.
					words[14] = (int) (length >>> 29);
					words[15] = (int) length << 3;

					done = true;
				}

				i = 16;
			}

			// Expands the 16 block words into the 80-word schedule.
			do {
				endianBuffer =

				words[i - 3] ^

				words[i - 8] ^

				words[i - 14] ^

				words[i - 16];

				words[i] = (endianBuffer << 1) | (endianBuffer >>> (32 - 1));
				i++;

			} while (i < 80);

			int tempA = returnHash[0];
			int tempB = returnHash[1];
			int tempC = returnHash[2];
			int tempD = returnHash[3];
			int tempE = returnHash[4];

			i = 0;
			// i runs on from 0 to 79 through four 20-round stages, each with its own mixing
			// function and constant.
			do {
				endianBuffer = ((tempA << 5) | (tempA >>> (32 - 5))) + ((tempB & tempC) | ((~tempB) & tempD)) + tempE + words[i] + 0x5A827999;

				tempE = tempD;
				tempD = tempC;
				tempC = (tempB << (32 - 2)) | (tempB >>> 2);
				tempB = tempA;
				tempA = endianBuffer;

				i++;
			} while (i < 20);

			do {
				endianBuffer =

				((tempA << 5) | (tempA >>> (32 - 5))) + (tempB ^ tempC ^ tempD) + tempE + words[i] + 0x6ED9EBA1;

				tempE = tempD;
				tempD = tempC;
				tempC = (tempB << (32 - 2)) | (tempB >>> 2);
				tempB = tempA;
				tempA = endianBuffer;

				i++;
			} while (i < 40);

			do {
				endianBuffer =

				((tempA << 5) | (tempA >>> (32 - 5))) + ((tempB & tempC) | (tempB & tempD) | (tempC & tempD)) + tempE + words[i] + 0x8F1BBCDC;

				tempE = tempD;
				tempD = tempC;
				tempC = (tempB << (32 - 2)) | (tempB >>> 2);
				tempB = tempA;
				tempA = endianBuffer;

				i++;
			} while (i < 60);

			do {
				endianBuffer =

				((tempA << 5) | (tempA >>> (32 - 5))) + (tempB ^ tempC ^ tempD) + tempE + words[i] + 0xCA62C1D6;

				tempE = tempD;
				tempD = tempC;
				tempC = (tempB << (32 - 2)) | (tempB >>> 2);
				tempB = tempA;
				tempA = endianBuffer;

				i++;
			} while (i < 80);

			// Adding this block's result into the state chains the blocks together.
			returnHash[0] = returnHash[0] + tempA;
			returnHash[1] = returnHash[1] + tempB;
			returnHash[2] = returnHash[2] + tempC;
			returnHash[3] = returnHash[3] + tempD;
			returnHash[4] = returnHash[4] + tempE;

		}

		return returnHash;
	}
}
