/*
 * Declares the per-branch logging contract: start, prepare, one- or two-phase commit, rollback and
 * done are each logged for a global id and branch qualifier, commands are recorded per qualifier,
 * and failures surface as XAException.
 */
package com.clarkparsia.stardog.tx.log;

import com.clarkparsia.stardog.tx.cmd.TxCommand;

import java.io.Closeable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public interface TxBranchLog extends Closeable {

	public void init() throws XAException;

	public void start(Xid xid, int bqual) throws XAException;

	public void done(byte[] globalId, int bqual) throws XAException;

	public void commit1P(byte[] globalId, int bqual) throws XAException;
	
	public void commit2P(byte[] globalId, int bqual) throws XAException;

	public void prepare(byte[] globalId, int bqual) throws XAException;

	public void recordCommand(TxCommand command, int bqual) throws XAException;

	public void rollback(byte[] globalId, int bqual) throws XAException;
}
