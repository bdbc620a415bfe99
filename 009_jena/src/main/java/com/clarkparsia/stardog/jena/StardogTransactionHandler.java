package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.hp.hpl.jena.graph.impl.TransactionHandlerBase;
import com.hp.hpl.jena.shared.JenaException;

/**
 * <p>Pass through transaction handler to Stardog's objects</p>
 */
class StardogTransactionHandler extends TransactionHandlerBase {

	private Connection connection;

	StardogTransactionHandler(Connection theConnection) {
		connection = theConnection;
	}

	@Override
	public boolean transactionsSupported() {
		return true;
	}

	@Override
	public void begin() {
		// TODO: throw a more specific exception
		try {
			// Autocommit is switched off before begin, and switched back on only after a
			// successful commit.
			connection.setAutoCommit(false);
			connection.begin();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void abort() {
		// TODO: throw a more specific exception
		try {
			connection.rollback();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void commit() {
		// TODO: throw a more specific exception
		try {
			connection.commit();
			// Reached only when commit succeeds, so after a failed commit, or after abort,
			// autocommit stays off.
			connection.setAutoCommit(true);
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}
}
