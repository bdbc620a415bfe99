package com.clarkparsia.stardog.tx.cmd;

import com.clarkparsia.stardog.rdf.StatementSource;

import javax.transaction.xa.XAException;

/**
 * T is the stamp passed to execute and rollback.
 */
public interface TxCommand<T> {

	public byte getType();

	/**
	 * Get the provided {@link StatementSource} that holds the statements to be serialized.
	 */
	public StatementSource<? extends Exception> getPayload();

	/**
	 * Execute the write operation for the command
	 */
	public void execute(T theStamp) throws XAException;

	/**
	 * Roll back the command, NOOP allowed
	 */
	public void rollback(T theStamp) throws XAException;

	/**
	 * Releases the payload. Implementations should not throw here.
	 */
	public void close();
}
