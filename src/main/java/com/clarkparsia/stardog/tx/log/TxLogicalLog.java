/*
 * Holds the in-memory view of a transaction log: global transactions keyed by their id bytes,
 * branches keyed by integer id and, when read from disk, the log file and per-transaction command
 * positions. RecordTxBranchLogReader fills it by adding each global transaction record, then
 * finding each branch's global transaction by log id and adding the branch. Callers then pick out
 * the global transactions not yet done for recovery and close the commands held by every branch.
 */
package com.clarkparsia.stardog.tx.log;

import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.util.BranchTx;
import com.clarkparsia.stardog.tx.util.ByteArray;
import com.clarkparsia.stardog.tx.util.GlobalTx;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class TxLogicalLog {


	/**
	 * Raw byte arrays hash by identity, so every put, get and remove wraps the id in ByteArray
	 * first.
	 */
	private Map<ByteArray, GlobalTx> globalTxs;

	private Map<Integer, BranchTx> branchTxs;

	private File logFile;

	private Multimap<Integer, Long> commandLocations;

	public TxLogicalLog() {
		globalTxs = Maps.newHashMap();
		branchTxs = Maps.newHashMap();
		commandLocations = HashMultimap.create();
	}

	public TxLogicalLog(File logFile, Multimap<Integer, Long> commandLocations) {
		this();
		this.logFile = logFile;
		// The reference is stored, not copied, so positions the reader puts into its multimap
		// after this constructor still show up here.
		this.commandLocations = commandLocations;
	}

	/* package */ GlobalTx findGlobalTx(byte[] id) {
		return globalTxs.get(new ByteArray(id));
	}

	/* package */ GlobalTx findTxByLogId(int id) {
		// Linear scan that returns the first global transaction with a matching log id, or null if
		// none matches.
		for (GlobalTx tx : getTxs()) {
			if (tx.getLogId() == id) {
				return tx;
			}
		}

		return null;
	}

	public File getLogFile() {
		return logFile;
	}

	public Multimap<Integer, Long> getCommandLocations() {
		return commandLocations;
	}

	/* package */ GlobalTx createTx(byte[] globalId) {
		// The log id comes from the shared counter in GlobalTx, and an existing entry with the
		// same id bytes is replaced.
		GlobalTx tx = new GlobalTx(globalId);

		globalTxs.put(new ByteArray(globalId), tx);

		return tx;
	}

	public Collection<GlobalTx> getTxs() {
		return globalTxs.values();
	}

	public BranchTx getBranch(int id) {
		return branchTxs.get(id);
	}

	/**
	 * An empty log returns false.
	 */
	public boolean hasRecoverableTransactions() {
		for (GlobalTx tx : globalTxs.values()) {
			if (!tx.isDone()) {
				return true;
			}
		}

		return false;
	}

	public void close() {
		for (BranchTx tx : branchTxs.values()) {
			for (TxCommand cmd : tx.getCommands()) {
				cmd.close();
			}
		}
	}

	public List<GlobalTx> getRecoverableTransactions() {
		List<GlobalTx> recoverableTxs = Lists.newArrayList();
		
		for (GlobalTx tx : globalTxs.values()) {
			if (!tx.isDone()) {
				recoverableTxs.add(tx);
			}
		}

		return recoverableTxs;
	}

	public boolean isEmpty() {
		return globalTxs.isEmpty();
	}
	
	public void add(GlobalTx tx) {
		// A transaction with the same id bytes replaces the earlier entry.
		globalTxs.put(new ByteArray(tx.getId()), tx);
	}

	public void add(BranchTx branch) {
		branchTxs.put(branch.getId(), branch);
	}

	public Collection<BranchTx> getBranches() {
		return branchTxs.values();
	}

	public GlobalTx removeTx(byte[] id) {
		return globalTxs.remove(new ByteArray(id));
	}
	
	public BranchTx removeBranch(int id) {
		return branchTxs.remove(id);
	}

	public GlobalTx getTx(byte[] id) {
		return globalTxs.get(new ByteArray(id));
	}
}
