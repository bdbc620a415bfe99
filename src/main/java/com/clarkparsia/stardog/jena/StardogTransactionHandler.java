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
			// Autocommit is switched off before begin, and switched back on when the
			// transaction ends by commit or abort.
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
			try {
				connection.rollback();
			}
			finally {
				connection.setAutoCommit(true);
			}
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	@Override
	public void commit() {
		// TODO: throw a more specific exception
		try {
			try {
				connection.commit();
			}
			catch (StardogException e) {
				try {
					// Autocommit is switched back on also when the commit fails, unless the failed
					// commit left the transaction open: abort switches it back on then.
					connection.setAutoCommit(true);
				}
				catch (StardogException aStillOpen) {
					// the failure of the commit is the one reported
				}
				throw e;
			}
			connection.setAutoCommit(true);
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}
}
