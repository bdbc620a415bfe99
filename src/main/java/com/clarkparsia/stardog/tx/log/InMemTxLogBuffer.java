/*
 * Collects log bytes in a growable in-memory list instead of a file; force and close simply
 * discard everything collected, so nothing outlives the next force.
 */
package com.clarkparsia.stardog.tx.log;

import com.carrotsearch.hppc.ByteArrayList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public final class InMemTxLogBuffer implements TxLogBuffer {

	private ByteArrayList bytes = new ByteArrayList();
	private ByteBuffer scratch = ByteBuffer.allocate(8);

	public void force() throws IOException {
		bytes.clear();
	}

	public void close() throws IOException {
		bytes.clear();
		scratch.clear();
	}

	public TxLogBuffer put(byte b) throws IOException {
		bytes.add(b);

		return this;
	}

	/**
	 * The int is encoded big-endian in the scratch buffer, and only its first 4 bytes are copied
	 * out.
	 */
	public TxLogBuffer putInt(int i) throws IOException {
		scratch.clear();

		scratch.putInt(i);

		scratch.flip();

		bytes.add(Arrays.copyOf(scratch.array(), 4));

		return this;
	}

	public TxLogBuffer putLong(long l) throws IOException {
		scratch.clear();

		scratch.putLong(l);

		scratch.flip();

		bytes.add(Arrays.copyOf(scratch.array(), 8));

		return this;
	}

	public TxLogBuffer put(byte[] bytes) throws IOException {
		this.bytes.add(bytes);

		return this;
	}

	/**
	 * DefaultTxLog catches this in its constructor and leaves its channel null.
	 */
	public FileChannel getFileChannel() {
		throw new UnsupportedOperationException("In memory logger does not support a file channel");
	}
}
