package com.clarkparsia.stardog.tx.log;

import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.stardog.tx.util.BranchTx;
import com.clarkparsia.stardog.tx.util.GlobalTx;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Reads a record-format log in two passes: a scan that collects global transactions, command
 * offsets and branch record offsets, then a decode of each branch record once every global
 * transaction is known.
 */
public final class RecordTxBranchLogReader implements TxConsts, TxLogReader {

	private ReadIO reader;
	private List<Long> branchPositions;
	private Multimap<Integer, Long> commandLocations;

	public byte version() {
		return LOG_VERSION_RECORD;
	}
	
	public boolean supportsVersion(byte version) {
		return LOG_VERSION_RECORD == version;
	}

	public RecordTxBranchLogReader() {
		branchPositions = Lists.newArrayList();
		commandLocations = HashMultimap.create();
	}

	/**
	 * Positions gathered here build up in instance fields, so use one reader instance per file.
	 */
	public TxLogicalLog read(File file) throws IOException {
		RandomAccessFile randomAccess = new RandomAccessFile(file, "r");
		FileChannel channel = randomAccess.getChannel();
		try {
			reader = ReadIO.io().use(channel);

			TxLogicalLog log = new TxLogicalLog(file, commandLocations);

			// The header (a version byte and two int counts, 9 bytes) must be consumed first so the
			// scan starts on a record type byte.
			readHeader();

			// One-byte buffer for the record type tag. It is cleared after each record so the next
			// read refills it.
			ByteBuffer bytes = ByteBuffer.allocate(1);

			int read = 0;

			// run through the log and collect up the transactions
			while ((read = reader.channel().read(bytes)) != -1) {
				// don't try and read more if the channel is empty
				if (reader.position() >= channel.size()) {
					break;
				}

				bytes.flip();
				byte type = bytes.get();

				if (type == SAVEPOINT_HEADER) {
					int txId = reader.readInt();
					// The offset stored for this transaction is that of the int field about to be
					// read, not of the command data.
					long commandPositionHolder = reader.position();
					int pos = reader.readInt();
					// jump to the length header
					reader.move(pos);
					long cmdLoc = reader.readLong();

					commandLocations.put(txId, commandPositionHolder);

					reader.move(cmdLoc);
				}
				else if (type == TX_HEADER) {
					int logId = reader.readInt();
					byte[] globalId = reader.readBytes();

					GlobalTx tx = new GlobalTx(globalId, logId);
					log.add(tx);
				}
				else if (type == BRANCH_HEADER) {
					// need to mark this location
					long position = reader.position() - 1;
					branchPositions.add(position);

					// The record size counts the type byte, so the remaining size - 1 bytes are
					// skipped.
					reader.move(RecordDiskTxLogger.BranchTxRecord.size() - 1);
				}

				bytes.clear();
			}

			// Branches are decoded only after the scan, so a branch record that comes before its
			// global record still finds it.
			for (long branchPosition : branchPositions) {
				reader.go(branchPosition);

				BranchTx branch = RecordDiskTxLogger.BranchTxRecord.readBranchTx(channel);

				// we have a branch, we're supposed to find the global transaction for this
				GlobalTx tx = log.findTxByLogId(branch.getLogId());

				// if we don't have a global transaction and the branch is not committed or rolled back ... major error
				if (tx == null && !branch.isDone()) {
					throw new IOException("Unknown global transaction for incomplete branch");
				}

				// a completed branch without its global transaction has nothing left to recover
				if (tx == null) {
					continue;
				}

				// link it in
				log.add(branch);
				tx.addBranch(branch.getId());

			}

			return log;
		}
		finally {
			Closeables.closeQuietly(channel);
			Closeables.closeQuietly(randomAccess);
		}
	}

	/**
	 * Returns true when the two command counts match. Both counts are read before the version
	 * check.
	 */
	private boolean readHeader() throws IOException {
		byte version = reader.readByte();

		// read the two header command counts; if the log is valid, they will be the same
		int cmdCount = reader.readInt();
		int cmdReadCount = reader.readInt();

		if (!supportsVersion(version)) {
			throw new IOException("Unsupported log version '" + version + "' for this log reader.");
		}
		else {
			return cmdCount == cmdReadCount;
		}
	}
}
