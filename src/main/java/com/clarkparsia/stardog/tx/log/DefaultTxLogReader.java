/*
 * Rebuilds a TxLogicalLog by scanning a file in the DefaultTxLog layout from start to end. read
 * opens the file read-only, and readHeader checks the version byte and skips the two counters.
 * readLog then reads one tag byte at a time and hands off to a handler that consumes the rest of
 * that record. The handlers create transactions on start records and mark them done or
 * commit-started on the others. The channel, the log being built and logVersion are instance
 * state, so a reader handles one file at a time.
 */
package com.clarkparsia.stardog.tx.log;

import com.clarkparsia.stardog.tx.util.GlobalTx;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultTxLogReader implements TxConsts, TxLogReader {


	private static Logger logger = LoggerFactory.getLogger(TxBranchLog.class);

	protected TxLogicalLog log;
	protected FileChannel channel;

	private ByteBuffer byteBuffer = ByteBuffer.allocate(1);
	private ByteBuffer intBuffer  = ByteBuffer.allocate(4);
	private ByteBuffer longBuffer = ByteBuffer.allocate(8);

	/**
	 * Set from the header; it decides whether commit-start records carry a trailing timestamp.
	 */
	private byte logVersion = 5;

	/**
	 * Return the version this reader actually reads
	 */
	public byte version() {
		return 5;
	}

	/**
	 * Accepts version 5 and also version 4, whose commit-start records have no timestamp.
	 */
	public boolean supportsVersion(byte candidate) {
		return candidate == version() ||
			   candidate == 4;
	}

	protected void readHeader() throws IOException {
		byte lv = readByte();

		if (! supportsVersion(lv)) {
			// Steps back over the version byte so the channel is at the start of the file when the
			// error propagates.
			channel.position(channel.position() - 1);

			throw new IOException("Cannot read log, incompatible log versions.  " +
								  "This reader is for log format v" + version() + ".  " +
								  "Log version is '" + lv + "'");
		}

		logVersion = lv;

		readInt();
		readInt();
	}

	public TxLogicalLog read(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file,"r");
		try {
			return readLog(raf);
		}
		finally {
			Closeables.closeQuietly(raf);
		}
	}


	private TxLogicalLog readLog(RandomAccessFile file) throws IOException {
		channel = file.getChannel();

		log = new TxLogicalLog();

		readHeader();

		ByteBuffer headerBuffer = ByteBuffer.allocate(1);

		int bytesRead = 0;

		// The loop ends only at end of file; any tag other than 2, 1, 110 or 116 stops the scan
		// with an IOException.
		while ((bytesRead = channel.read(headerBuffer)) != -1) {
			headerBuffer.flip();
			byte header = headerBuffer.get();

			if (header == 2) {
				readStartTx();
			}

			else if (header == 1) {
				readEndTx();
			}

			else if (header == 110) {
				readCommitStart();
			}
			else if (header == 116) {
				readRollbackStart();
			}

			else {
				throw new IOException("Unknown header byte: " + header);
			}

			headerBuffer.clear();
		}

		return log;
	}

	private void readEndTx() throws IOException {
		byte[] txId = readLengthPrefixedBytes();

		GlobalTx tx = log.findGlobalTx(txId);

		// An end record needs an earlier start record for the same id, otherwise reading fails.
		if (tx == null) {
			throw new IOException("Transaction completed for unknown transaction");
		}

		else {
			tx.setDone();
		}
	}

	private void readRollbackStart() throws IOException {
		byte[] gtxId = readLengthPrefixedBytes();

		GlobalTx tx = log.findGlobalTx(gtxId);

		if (tx == null) {
			logger.warn("Rollback started for unknown transaction");

			log.createTx(gtxId);
		}
	}

	private void readCommitStart() throws IOException {
		byte[] gtxId = readLengthPrefixedBytes();
		// For a version 4 log the current time stands in for the missing timestamp.
		long timestamp = logVersion == 5 ? readLong() : System.currentTimeMillis();

		GlobalTx tx = log.findGlobalTx(gtxId);

		// A commit start for an unknown id creates the transaction, but the timestamp is applied
		// only to one that was already known.
		if (tx == null) {
			logger.warn("Commit started for unknown transaction");
			tx = log.createTx(gtxId);
		}
		else {
			tx.setTimestamp(timestamp);
		}

		tx.setCommitStarted();
	}


	private void readStartTx() throws IOException {
		byte[] txId = readLengthPrefixedBytes();

		log.createTx(txId);
	}

	private byte[] readLengthPrefixedBytes() throws IOException {
		return readBytes(readInt());
	}

	protected byte[] readBytes(int size) throws IOException {
		byte[] bytes = new byte[size];

		ByteBuffer buffer = ByteBuffer.wrap(bytes);

		channel.read(buffer);

		buffer.flip();

		return bytes;
	}

	protected synchronized byte readByte() throws IOException {
		byteBuffer.clear();
		channel.read(byteBuffer);
		byteBuffer.flip();

		return byteBuffer.get();
	}

	protected synchronized int readInt() throws IOException {
		intBuffer.clear();
		channel.read(intBuffer);
		intBuffer.flip();

		return intBuffer.getInt();
	}

	protected synchronized long readLong() throws IOException {
		longBuffer.clear();
		channel.read(longBuffer);
		longBuffer.flip();

		return longBuffer.getLong();
	}
}
