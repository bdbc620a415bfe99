/*
 * Tracks one global transaction: its id bytes, a log id, the branch ids linked to it, and
 * commit-started, done and rollback-only flags. Equality and hashing use only the contents of the
 * id bytes, so two instances with equal ids match in sets and as map keys whatever their log ids
 * or flags.
 */
package com.clarkparsia.stardog.tx.util;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public final class GlobalTx {

	private final byte[] id;
	private Collection<Integer> branches;

	private boolean commitStarted = false;
	private boolean done = false;
	private boolean rollbackOnly = false;

	private final int logId;

	/**
	 * Shared by every instance in the JVM; the single-argument constructor takes values 1, 2, 3
	 * and so on from it.
	 */
	private static AtomicInteger logIdSource = new AtomicInteger();

	/**
	 * Stays 0 until setTimestamp is called.
	 */
	private long timestamp;

	public GlobalTx(byte[] globalId) {
		// A LinkedHashSet keeps branches in the order they were added and ignores a branch id
		// added twice.
		branches = Sets.newLinkedHashSet();

		this.id = globalId;
		this.logId = logIdSource.incrementAndGet();
	}

	/**
	 * Used for transactions read back from a log, taking the stored log id without advancing the
	 * shared counter.
	 */
	public GlobalTx(byte[] globalId, int logId) {
		branches = Sets.newLinkedHashSet();
		
		this.id = globalId;
		this.logId = logId;

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GlobalTx globalTx = (GlobalTx) o;

		return Arrays.equals(id, globalTx.id);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long ts) {
		timestamp = ts;
	}

	public int getLogId() {
		return logId;
	}

	public GlobalTx setDone() {
		done = true;

		return this;
	}

	public boolean isDone() {
		return done;
	}

	public GlobalTx setRollbackOnly() {
		return setRollbackOnly(true);
	}

	public GlobalTx setRollbackOnly(boolean val) {
		rollbackOnly = val;

		return this;
	}

	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	public boolean isCommitStarted() {
		return commitStarted;
	}

	public byte[] getId() {
		return id;
	}

	public Collection<Integer> getBranches() {
		return branches;
	}
	
	public GlobalTx setCommitStarted() {
		return setCommitStarted(true);
	}
	
	public GlobalTx setCommitStarted(boolean value) {
		commitStarted = value;
		
		return this;
	}
	
	public boolean containsBranch(int id) {
		return branches.contains(id);
	}
	
	public GlobalTx addBranch(int id) {
		branches.add(id);
		
		return this;
	}

}
