/*
 * Fulfils the TxBranchLog contract with empty methods, so XA code can call the branch logging
 * hooks in any order while nothing is kept in memory or on disk and no exception is raised.
 */
package com.clarkparsia.stardog.tx.log;

import com.clarkparsia.stardog.tx.cmd.TxCommand;

import java.io.IOException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Branch transaction log that records nothing.
 */
public final class NoOpBranchTxLog implements TxBranchLog {

	public void init() throws XAException {
	}

	public void start(Xid xid, int branchId) throws XAException {
	}

	public void done(byte[] gtx, int branchId) throws XAException {
	}

	public void commit1P(byte[] gtxId, int branchId) throws XAException {
	}

	public void commit2P(byte[] gtxId, int branchId) throws XAException {
	}

	public void prepare(byte[] gtxId, int branchId) throws XAException {
	}
	
	/**
	 * The command is neither serialized nor retained.
	 */
	public void recordCommand(TxCommand recordAdded, int branchId) throws XAException {
	}

	public void rollback(byte[] gtxId, int branchId) throws XAException {
	}

	public void close() throws IOException {
	}
}
