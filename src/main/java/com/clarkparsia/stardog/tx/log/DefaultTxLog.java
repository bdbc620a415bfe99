/*
 * Appends transaction lifecycle records to a TxLogBuffer in the layout DefaultTxLogReader parses.
 * The layout is a header (version byte 5 plus two ints), then records tagged 2 for start, 1 for
 * end, 110 for commit start and 116 for rollback start, each with a length-prefixed transaction
 * id. Every public method takes the same ReentrantLock, so records from different threads never
 * interleave. init must run first so the header leads the file, and only endTx and close force the
 * buffer, so earlier records may stay in memory until then.
 */
package com.clarkparsia.stardog.tx.log;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTxLog implements TxConsts, TxLog {

	private static Logger logger = LoggerFactory.getLogger(TxBranchLog.class);
	private File file;
	private Lock lock = new ReentrantLock();
	private int endCount = 0;
	private int startCount = 0;

	private TxLogBuffer buffer;
	private FileChannel channel;

	private RandomAccessFile randomAccessFile;

	/**
	 * If the buffer cannot supply a file channel (the in-memory buffer throws
	 * UnsupportedOperationException), the exception is dropped and channel stays null, which makes
	 * init skip truncation.
	 */
	public DefaultTxLog(TxLogBuffer buffer) {
		this.buffer = buffer;
		try {
			this.channel = buffer.getFileChannel();
		}
		catch (Exception ex) {}
	}

	public DefaultTxLog(File file, TxLogBuffer buffer) {
		this(buffer);
		this.file = file;
	}

	/**
	 * Copies the current log to a sibling named with a System.nanoTime suffix and returns the
	 * copy, or null if the log file is missing; the live log itself is not truncated.
	 */
	public File rotate() throws IOException {

		lock.lock();

		try {

			if (!file.exists()) {
				return null;
			}

			else {
				File rotated = new File(file.getParent(), file.getName() + "." + System.nanoTime());
				rotated.createNewFile();
				com.google.common.io.Files.copy(file, rotated);

				return rotated;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void init() throws IOException {
		lock.lock();
		try {
			if (channel != null) {
				channel.truncate(0);
				channel.position(0);
				channel.force(true);
			}

			writeHeader();
		} catch (IOException e) {
			logger.error("Error while truncating log during init");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	private void writeHeader() throws IOException {
		try {
			lock.lock();

			// The counts written are whatever the counters hold when init runs; the reader reads
			// both ints and discards them.
			buffer.put((byte) 5).putInt(startCount).putInt(endCount);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void close() throws IOException {
		lock.lock();

		try {
			try {
				buffer.force();
			} finally {
				Closeables.closeQuietly(buffer);
				Closeables.closeQuietly(channel);
				Closeables.closeQuietly(randomAccessFile);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void startTx(byte[] txId) throws IOException {

		lock.lock();

		try {
			buffer.put((byte) 2);
			buffer.putInt(txId.length);
			buffer.put(txId);

			startCount++;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void endTx(byte[] txId) throws IOException {
		lock.lock();

		try {
			buffer.put((byte) 1)
				.putInt(txId.length)
				.put(txId);

			buffer.force();

			endCount++;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void commitStart(byte[] txId) throws IOException {

		lock.lock();

		try {
			buffer.put((byte) 110);
			buffer.putInt(txId.length);
			buffer.put(txId);

			buffer.putLong(System.currentTimeMillis());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void rollbackStart(byte[] txId) throws IOException {

		lock.lock();

		try {
			buffer.put((byte) 116);
			buffer.putInt(txId.length);
			buffer.put(txId);
		} finally {
			lock.unlock();
		}
	}
}
