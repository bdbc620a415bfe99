package com.clarkparsia.stardog.dht;

import java.nio.ByteBuffer;

public class HashFunctions {
	/**
	 * A simple hash function based on the hash used in SDBM. This one starts
	 * with a zero hash value and uses the following <code>(hash * 65599)
	 * + value</code> to hash the subsequent character.
	 */
	public static final HashFunction SDBM = new HashFunction() {
		@Override
		public final int hash(final ByteBuffer buf,int off,final int len) {
			int hash = 0;
			for (int i = off, lim = off + len; i < lim; i++) {
				// Absolute get, so the buffer's position is neither read nor moved. Bytes are
				// signed, so 0x80 and above add negative values.
				final int v = buf.get(i);
				// Overflow wraps silently; bytes {1, 2} give 2 + 65599 * 1 = 65601.
				hash = v + 65599 * hash;
			}
			return hash;
		}

		@Override
		public final int hash(final byte[] buf,int off,final int len) {
			int hash = 0;
			for (int i = off, lim = off + len; i < lim; i++) {
				final int v = buf[i];
				hash = v + 65599 * hash;
			}
			return hash;
		}
	};

	/**
	 * Identity based hash function follows the presumption that our keys are
	 * really numbers most likely encoded via one of the variable length encodings.
	 */
	public static final HashFunction IDENTITY = new HashFunction() {
		@Override
		public final int hash(final ByteBuffer buf,int off,final int len) {
			// Reads the key as a big-endian VAR_LONG; past eight bytes the leading ones are
			// shifted out.
			long k = Serializers.VAR_LONG.deserialize(buf,off,len);
			// Folds the high word into the low one: 0x1_00000002 becomes 0x1_00000003, truncated
			// to 3.
			k = (int) (k ^ (k >>> 32));
			return (int) k;
		}

		@Override
		public final int hash(final byte[] buf,int off,final int len) {
			long k = Serializers.VAR_LONG.deserialize(buf,off,len);
			k = (int) (k ^ (k >>> 32));
			return (int) k;
		}
	};
}
