/*
 * Keeps a random-access file log of XA transactions in which each branch owns a fixed 26-byte
 * record that is patched in place as its state changes. init truncates the file and writes a
 * 9-byte header. start appends a global record the first time a global id is seen, then writes the
 * branch record and remembers its offset. prepare, commit, rollback and done pass a flag-setting
 * predicate to updateBranch, which rewrites only the state byte and restores the channel position,
 * so appends continue at the end. One ReentrantLock guards the channel, buffer, maps and counters.
 */
package com.clarkparsia.stardog.tx.log;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.clarkparsia.stardog.tx.cmd.SerializeCommand;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.util.BranchTx;
import com.clarkparsia.stardog.tx.util.ByteArray;
import com.clarkparsia.stardog.tx.util.GlobalTx;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implements File-based logging for transaction information
 *
 */
public final class RecordDiskTxLogger implements TxBranchLog, TxConsts {
	
	private static Logger logger = LoggerFactory.getLogger(TxBranchLog.class);
	
	/**
	 * 50 * 2^20 = 52,428,800 bytes; needsRotation reports true once the file grows past this.
	 */
	public static final long MAX_SIZE = ((long)50 * (long) Math.pow(2, 20));
	public static final byte VERSION = 5;
	
	private FileChannel channel;
	private RandomAccessFile randomAccessFile;
	private File file;
	private Lock lock = new ReentrantLock();
	/**
	 * Incremented per done and start call; equal counts are what canRotate checks.
	 */
	private int doneCount = 0;
	private int startCount = 0;

	/**
	 * Used only for the header and the savepoint prefix; global and branch records are written
	 * straight to the channel.
	 */
	private ByteBuffer buffer = ByteBuffer.allocateDirect((int) Math.pow(2, 20));

	/**
	 * Keyed by ByteArray so ids compare by content; a global id seen again reuses its entry and
	 * writes no new record.
	 */
	private Map<ByteArray, GlobalTx> globalTxs = Maps.newHashMap();
	/**
	 * A repeated branch id replaces the earlier entry, so later updates go to the newest record's
	 * offset.
	 */
	private IntObjectMap<BranchTxRecord> branchTxs = new IntObjectOpenHashMap<BranchTxRecord>();

	private RecordDiskTxLogger(RandomAccessFile randomAccessFile) {
		this.randomAccessFile = randomAccessFile;
		this.channel = this.randomAccessFile.getChannel();
	}
	
	public RecordDiskTxLogger(File logFile) throws FileNotFoundException {
		this(new RandomAccessFile(logFile, "rw"));
		this.file = logFile;
	}

	/**
	 * Closes the channel, copies the log to a nanoTime-suffixed sibling, reopens the original and
	 * runs init, which truncates it to a fresh header; returns the copy, or null if the file is
	 * missing. It does not check canRotate itself.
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
				close();
				com.google.common.io.Files.copy(file, rotated);
				randomAccessFile = new RandomAccessFile(file, "rw");
				channel = randomAccessFile.getChannel();

				init();

				return rotated;
			}
		} catch (XAException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			lock.unlock();
		}
	}

	public boolean canRotate() {
		return startCount == doneCount;
	}

	public boolean needsRotation() {
		return file.length() > MAX_SIZE;
	}

	@Override
	public void init() throws XAException {
		lock.lock();
		
		try {
			channel.truncate(0);
			channel.position(0);
			channel.force(false);
			writeHeader();
		}
		catch (IOException e) {
			logger.error("Error while truncating log during init");
			throw new XAException(e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	private void writeHeader() throws IOException {
		// Version byte plus two zero ints: 1 + 4 + 4 = 9 bytes, so the first record starts at
		// offset 9.
		buffer.put(VERSION)
			.putInt(0)
			.putInt(0);

		flushBuffer();
	}

	@Override
	public void start(Xid xid, int branchId) throws XAException {
		lock.lock();

		// 9, the header length, is the fallback if reading the position fails.
		long position = 9;

		try {

			position = channel.position();

			startCount += 1;

			GlobalTx tx = globalTxs.get(new ByteArray(xid.getGlobalTransactionId()));

			// A new global record is appended first and position re-read, so the branch record
			// follows it. Example: at offset 9 with a 16-byte global id, the global record takes 9
			// + 16 = 25 bytes and the branch record starts at 34.
			if (tx == null) {
				 tx = startGlobalTx(xid.getGlobalTransactionId());

				 globalTxs.put(new ByteArray(xid.getGlobalTransactionId()), tx);

				position = channel.position();
			}
				
			BranchTxRecord record = new BranchTxRecord(position, branchId);
				
			record.branchTx.setBranchQ(xid.getBranchQualifier());
			record.branchTx.setLogid(tx.getLogId());

			branchTxs.put(branchId, record);

			record.writeAll(channel);

			// writeAll restores the position it found, so this move skips the 26 bytes just
			// reserved; on failure the position goes back to where this branch record was to
			// begin.
			channel.position(position + BranchTxRecord.size());

		} catch (IOException ex) {
			resetPosition(position);
			throw new XAException(ex.getMessage());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void done(byte[] gtx, int branchId) throws XAException {
		lock.lock();
		try {
			doneCount += 1;
		} finally {
			lock.unlock();
		}
		// done only sets a flag; the record stays in the file and in branchTxs.
		updateBranch(gtx, branchId, donePredicate);

		try {
			afterDone();
		} catch (IOException ex) {
			throw new XAException(ex.getMessage());
		}
	}

	@Override
	public void commit1P(byte[] gtxId, int branchId) throws XAException {
		updateBranch(gtxId, branchId, committedPredicate);
	}

	@Override
	public void commit2P(byte[] gtxId, int branchId) throws XAException {
		updateBranch(gtxId, branchId, committedPredicate);
	}

	@Override
	public void prepare(byte[] gtxId, int branchId) throws XAException {
		updateBranch(gtxId, branchId, preparedPredicate);
	}
	
	@Override
	public void recordCommand(TxCommand recordAdded, int branchId) throws XAException {
		lock.lock();
		
		try {
			buffer.put(SAVEPOINT_HEADER);
			buffer.putInt(branchId);			
			// The buffered savepoint tag and branch id are flushed before SerializeCommand writes
			// to the channel directly, so the prefix precedes the command bytes.
			flushBuffer();
			
			SerializeCommand.serialize(channel, recordAdded.getType(), recordAdded.getPayload());
			
		} catch (Exception ex) {
			throw new XAException(ex.getMessage());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void rollback(byte[] gtxId, int branchId) throws XAException {
		updateBranch(gtxId, branchId, rollbackPredicate);
	}

	private void afterDone() throws IOException {
	}

	private GlobalTx startGlobalTx(byte[] gtxId) throws XAException {
		lock.lock();
		
		try {
			GlobalTx globalTx = new GlobalTx(gtxId);
			
			// Layout is tag, log id, id length, then id bytes, written at the current position so
			// the position advances past it.
			ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 4 + gtxId.length);
			
			buffer.put(TX_HEADER)
				  .putInt(globalTx.getLogId())
				  .putInt(globalTx.getId().length)
				  .put(gtxId);
			
			buffer.flip();
			channel.write(buffer);
			
			return globalTx;
		}
		catch (IOException ex) {
			throw new XAException(ex.getMessage());
		}
		finally {
			lock.unlock();
		}
	}

	private void resetPosition(long position) {
		try {
			channel.position(position);
		} catch (IOException ex) {
			//this is pretty bad, don't know what to do about it other than log
			logger.warn("There was an error trying to reset the position: " + ex.getMessage());
		}
	}

	/**
	 * branchId must have been registered by start. The predicate's return value is ignored; only
	 * the flag it sets on the BranchTx matters before writeState persists it.
	 */
	private void updateBranch(byte[] gtxId, int branchId, Predicate<BranchTx> operation) throws XAException {
		lock.lock();

		long position = 9;

		try {
			position = channel.position();

			BranchTxRecord record = branchTxs.get(branchId);

			operation.apply(record.branchTx);

			record.writeState(channel);

			channel.position(position);
		} catch (IOException ex) {

			resetPosition(position);

			throw new XAException(ex.getMessage());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void close() throws IOException {
		lock.lock();

		try {
			// Buffered bytes are written and forced first; the channel and file are closed quietly
			// even if that fails, and the lock is released last.
			flushBuffer();

			channel.force(false);
		} finally {
			Closeables.closeQuietly(channel);
			Closeables.closeQuietly(randomAccessFile);
			lock.unlock();
		}
	}

	private void flushBuffer() throws IOException {
		if (buffer.position() == 0) {
			return;
		}

		buffer.flip();
		channel.write(buffer);

		buffer.clear();
	}

	private static class GlobalCommitStarted implements Predicate<GlobalTx> {
		@Override
		public boolean apply(GlobalTx gtx) {
			gtx.setCommitStarted();

			return true;
		}
	}

	private static final Predicate<GlobalTx> globalCommitStartedPredicate = new GlobalCommitStarted();

	private static class GlobalRollbackOnly implements Predicate<GlobalTx> {

		@Override
		public boolean apply(GlobalTx gtx) {
			gtx.setRollbackOnly();

			return true;
		}
	}

	private static final Predicate<GlobalTx> globalRollbackOnlyPredicate = new GlobalRollbackOnly();

	private static class BranchDone implements Predicate<BranchTx> {
		@Override
		public boolean apply(BranchTx btx) {
			btx.setDone();

			return true;
		}
	}

	/**
	 * Each branch predicate sets one flag and returns true; updateBranch relies only on that side
	 * effect.
	 */
	private static final Predicate<BranchTx> donePredicate = new BranchDone();
	
	private static class BranchCommitted implements Predicate<BranchTx> {
		@Override
		public boolean apply(BranchTx btx) {
			btx.setCommitted();

			return true;
		}
	}

	private static final Predicate<BranchTx> committedPredicate = new BranchCommitted();

	private static class BranchPrepared implements Predicate<BranchTx> {
		@Override
		public boolean apply(BranchTx btx) {
			btx.setPrepared();

			return true;
		}
	}

	private static final Predicate<BranchTx> preparedPredicate = new BranchPrepared();

	private static class BranchRollback implements Predicate<BranchTx> {
		@Override
		public boolean apply(BranchTx btx) {
			btx.setRollback();

			return true;
		}
	}

	private static final Predicate<BranchTx> rollbackPredicate = new BranchRollback();

	public static final byte GTX_STARTED = 0x02;
	public static final byte GTX_ROLLBACK_ONLY = 0x04;
	public static final byte GTX_DONE = 0x08;

	/**
	 * Bits ORed into a branch record's state byte; a branch prepared, committed and done stores
	 * 0x04 | 0x08 | 0x02 = 0x0E.
	 */
	public static final byte BTX_DONE = 0x02;
	public static final byte BTX_PREPARED = 0x04;
	public static final byte BTX_COMMITTED =  0x08;
	public static final byte BTX_ROLLBACK = 0x10;

	public static final byte GTX = 1;
	public static final byte BTX = 2;
	public static final byte MAP = 3;

	/**
	 * start is the record's absolute file offset; zero is rejected because the header occupies the
	 * start of the file.
	 */
	private abstract static class RecordBase {

		protected long start = 0;

		private RecordBase(long start) {
			this.start = start;

			if (this.start == 0) {
				throw new RuntimeException("fuck me!");
			}
		}
	}
	
	/**
	 * Fixed layout: type tag, branch id, log id, 16-byte branch qualifier, then the state byte at
	 * offset 25.
	 */
	public static class BranchTxRecord extends RecordBase {

		BranchTx branchTx;
		private final ByteBuffer buffer = allocateBuffer();

		private BranchTxRecord(long pos, int branchId) {
			super(pos);
			branchTx = new BranchTx(branchId);
		}

		public static int size() {
			// type, branch id, log id, branch qualifier, state
			return 1 + 4 + 4 + 16 + 1;
		}

		private static ByteBuffer allocateBuffer() {
			return ByteBuffer.allocate(1 + 4 + 4 + 16 + 1);
		}
		
		void writeAll(FileChannel channel) throws IOException {
			long pos = channel.position();
			this.buffer.clear();

			byte state = 0x00;

			if (branchTx.isCommitted()) {
				state |= BTX_COMMITTED;
			}

			if (branchTx.isDone()) {
				state |= BTX_DONE;
			}

			if (branchTx.isPrepared()) {
				state |= BTX_PREPARED;
			}

			if (branchTx.isRollback()) {
				state |= BTX_ROLLBACK;
			}

			buffer.put(BTX)
					.putInt(branchTx.getId())
					.putInt(branchTx.getLogId())
					.put(branchTx.getBranchQ())
					.put(state);

			this.buffer.flip();
			channel.position(start);
			channel.write(buffer);
			
			channel.position(pos);
			
		}

		/**
		 * Patches only the state byte at start + 1 + 4 + 4 + 16 = start + 25, leaving the rest as
		 * writeAll wrote it, then restores the caller's position.
		 */
		void writeState(FileChannel channel) throws IOException {
			long pos = channel.position();
			this.buffer.clear();

			byte state = 0x00;

			if (branchTx.isCommitted()) {
				state |= BTX_COMMITTED;
			}

			if (branchTx.isDone()) {
				state |= BTX_DONE;
			}

			if (branchTx.isPrepared()) {
				state |= BTX_PREPARED;
			}

			if (branchTx.isRollback()) {
				state |= BTX_ROLLBACK;
			}

			buffer.put(state);

			buffer.flip();

			channel.position(start + 1 + 4 + 4 + 16);

			channel.write(buffer);

			channel.position(pos);
		}

		/**
		 * Decodes a branch record from the current channel position; the type byte is read but not
		 * checked.
		 */
		static BranchTx readBranchTx(FileChannel channel) throws IOException {
			long pos = channel.position();

			ByteBuffer buffer = allocateBuffer();

			channel.read(buffer);

			buffer.flip();

			byte id = buffer.get();

			int branchId = buffer.getInt();

			int logId = buffer.getInt();

			byte[] branchQ = new byte[16];

			buffer.get(branchQ);

			byte state = buffer.get();

			// Each flag is tested on its own bit, so 0x0E restores done, prepared and committed
			// together.
			boolean committed = (state & BTX_COMMITTED) == BTX_COMMITTED;
			boolean done = (state & BTX_DONE) == BTX_DONE;
			boolean prepared = (state & BTX_PREPARED) == BTX_PREPARED;
			boolean rollback = (state & BTX_ROLLBACK) == BTX_ROLLBACK;

			BranchTx branchTx = new BranchTx(branchId);

			branchTx.setBranchQ(branchQ);
			branchTx.setLogid(logId);

			if (prepared) {
				branchTx.setPrepared();
			}

			if (done) {
				branchTx.setDone();
			}

			if (committed) {
				branchTx.setCommitted();
			}

			if (rollback) {
				branchTx.setRollback();
			}

			return branchTx;

		}
	}
}
