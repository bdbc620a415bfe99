/*
 * Stages log writes in a 1 MiB direct ByteBuffer (1024 squared is 1,048,576 bytes) and writes them
 * to the file channel when the next value would not fit or when force is called. Each flush holds
 * an exclusive lock on the whole file while it writes.
 */
package com.clarkparsia.stardog.tx.log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class DirectTxLogBuffer implements TxLogBuffer {

	private RandomAccessFile file;
	private FileChannel channel;

	private ByteBuffer buffer = ByteBuffer.allocateDirect((int) Math.pow(1024, 2));

	public DirectTxLogBuffer(RandomAccessFile file) {
		this.channel = file.getChannel();
		this.file = file;
	}

	public void close() throws IOException {
		try {
			channel.close();
		} finally {
			file.close();
		}
	}

	public void force() throws IOException {
		flushBuffer();

		// false forces the file content but not its metadata to the device.
		channel.force(false);
	}

	public TxLogBuffer put(byte b) throws IOException {
		ensureCapacity(1);

		buffer.put(b);

		return this;
	}

	public TxLogBuffer putInt(int i) throws IOException {
		ensureCapacity(4);

		buffer.putInt(i);

		return this;
	}

	public TxLogBuffer putLong(long l) throws IOException {
		ensureCapacity(8);

		buffer.putLong(l);

		return this;
	}

	public TxLogBuffer put(byte[] bytes) throws IOException {
		ensureCapacity(bytes.length);

		buffer.put(bytes);

		return this;
	}

	public FileChannel getFileChannel() {
		return channel;
	}

	/**
	 * Example: with 1,048,570 bytes buffered, putLong needs 8, and 1,048,578 exceeds capacity, so
	 * the buffer is flushed first.
	 */
	private void ensureCapacity(int bufferSize) throws IOException {
		if (buffer.position() + bufferSize > buffer.capacity()) {
			flushBuffer();
		}
	}

	private void flushBuffer() throws IOException {
		if (buffer.position() == 0) {
			return;
		}

		final FileLock lock = channel.lock();
		try {
			buffer.flip();

			channel.write(buffer);

			buffer.clear();
		}
		finally {
			lock.release();
		}
	}
}
