/*
 * Records the state of one transaction branch: its integer id, the log id of its global
 * transaction, a qualifier byte array, separate done, prepared, committed and rolled-back flags,
 * and the commands logged for it.
 */
package com.clarkparsia.stardog.tx.util;

import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.google.common.collect.Lists;

import java.util.List;

public final class BranchTx {

	private int id;
	private byte[] branchQ;
	private int logId;
	/**
	 * Each flag is only ever set to true, never cleared, and none implies another; the log reader
	 * throws when a branch with no matching global transaction is not done.
	 */
	private boolean done = false;
	private boolean prepared = false;
	private boolean committed = false;
	private boolean rollback = false;

	private List<TxCommand<?>> commands;

	/**
	 * The log id stays 0 and the qualifier null until their setters are called.
	 */
	public BranchTx(int id) {
		commands = Lists.newArrayList();

		this.id = id;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogid(int logId) {
		this.logId = logId;
	}

	public byte[] getBranchQ() {
		return branchQ;
	}

	public void setBranchQ(byte[] branchQ) {
		this.branchQ = branchQ;
	}

	public BranchTx setDone() {
		done = true;
		return this;
	}

	public BranchTx setCommitted() {
		committed = true;
		return this;
	}

	public BranchTx setPrepared() {
		prepared = true;
		return this;
	}

	public BranchTx setRollback() {
		rollback = true;
		return this;
	}

	public BranchTx addCommand(TxCommand<?> cmd) {
		commands.add(cmd);

		return this;
	}

	public boolean isDone() {
		return done;
	}

	public int getId() {
		return id;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isCommitted() {
		return committed;
	}

	public boolean isRollback() {
		return rollback;
	}

	/**
	 * Returns the live list, so changes made by callers affect this branch.
	 */
	public List<TxCommand<?>> getCommands() {
		return commands;
	}
}
