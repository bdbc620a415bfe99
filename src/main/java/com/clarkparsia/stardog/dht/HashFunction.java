package com.clarkparsia.stardog.dht;

import java.nio.ByteBuffer;

/**
 * Both implementations in HashFunctions give equal results for equal bytes, whichever overload is
 * used.
 */
public interface HashFunction {
	/**
	 * Return a hash for the given range of the buffer.
	 */
	int hash(ByteBuffer buf,int offset,int length);

	/**
	 * Return a hash for the given range of the byte[].
	 */
	int hash(byte[] buf,int offset,int length);
}
