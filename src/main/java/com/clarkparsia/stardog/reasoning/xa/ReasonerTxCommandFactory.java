/*
 * Supplies the transaction commands for reasoning. getType reports the fixed code REASONER_TYPE,
 * and create ignores the statement source it is given.
 */
package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.cmd.TxCommand;

/**
 * <p>Command factory for transaction reasoner commands.</p>
 * 
 */
final class ReasonerTxCommandFactory implements CommandFactory<ReasonerConnection> {
	public static final byte REASONER_TYPE = 100;
	
	/**
	 * @return {@link #REASONER_TYPE}
	 */
	@Override
	public byte getType() {
		return REASONER_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TxCommand<ReasonerConnection> create(final StatementSource<? extends Exception> theRdfInput) {
		// The input is never read, so each call returns a new ReasonerCommand that takes no state
		// from it.
		return new ReasonerCommand();
	}
}
