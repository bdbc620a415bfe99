package com.clarkparsia.stardog.tx.log;

import java.io.Closeable;
import java.io.IOException;

/**
 * <p>The log of the global transactions kept by the transaction manager. Each record is keyed by the
 * global transaction id; DefaultTxLogReader reads the records back for recovery.</p>
 */
public interface TxLog extends Closeable {

	/**
	 * Starts the log afresh: any earlier content is dropped and the header is written.
	 */
	public void init() throws IOException;

	/**
	 * Records that the transaction began.
	 */
	public void startTx(byte[] txId) throws IOException;

	/**
	 * Records that the transaction completed, after a commit or a rollback.
	 */
	public void endTx(byte[] txId) throws IOException;

	/**
	 * Records that the commit of the transaction began; recovery commits only such transactions.
	 */
	public void commitStart(byte[] txId) throws IOException;

	/**
	 * Records that the rollback of the transaction began.
	 */
	public void rollbackStart(byte[] txId) throws IOException;
}
