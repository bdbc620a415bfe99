/*
 * Runs integrity-constraint validation as a transaction command against an index connection.
 * XaICValidatorImpl.validate builds the command with an opened constraint database, a query
 * factory, an optional reasoner and the graphs to check. The command reports any failed check as
 * an XAException, and close releases the constraint database.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.ConstraintDb;
import com.clarkparsia.stardog.icv.ICValidator;
import com.clarkparsia.stardog.icv.ICValidatorIndex;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;

import java.util.Collection;

import javax.transaction.xa.XAException;

import org.openrdf.model.URI;

/**
 * 
 * Command used to execute the constraint validation check on a transaction executor for a given index.
 * 
 */
final class ICValidationCommand extends AbstractTxCommand<IndexConnection> {
	private final QueryFactory queryFactory;
	private final Collection<URI> graphs;
	private final ConstraintDb constraintDb;
	private final ReasonerConnection reasonerConnection;

	protected ICValidationCommand(final ConstraintDb constraintDb, 
								  final QueryFactory queryFactory,
								  final ReasonerConnection reasonerConnection,
								  final Collection<URI> graphs) {
		// Type code 37 is the value that ICValidatorCommandFactory.getType returns, which pairs
		// this command with that factory; no statement source is passed.
		super((byte) 37, null);
		this.constraintDb = constraintDb;
		this.queryFactory = queryFactory;
		this.reasonerConnection = reasonerConnection;
		this.graphs = graphs;
	}

	@Override
	public void execute(final IndexConnection connection) throws XAException {
		// Commands made by ICValidatorCommandFactory carry only nulls, so for them execute returns
		// without checking anything.
		if (constraintDb == null || queryFactory == null) { return; /* no-op */ }

        ICValidator checker = new ICValidatorIndex(constraintDb, queryFactory);
		try {
			// Consistency is checked before constraints; with a null reasoner only the constraint
			// check runs.
			if (reasonerConnection != null && !reasonerConnection.isConsistent(graphs)) {
				throw new XAException("IC validation failed due to inconsistency, cannot commit transaction");
			}

			if (!checker.isValid(graphs)) {
				throw new XAException("IC validation failed, cannot commit transaction");
			}
		}
		catch (StardogException e) {
			throw new XAException("IC validation failed, cannot commit transaction");
		}
	}

	@Override public void close() {
		super.close();
		// The command owns the constraint database opened for it in validate, and any failure
		// while closing it is swallowed.
		try { if (constraintDb != null) { constraintDb.close(); } }
		catch (StardogException e) { /* ignore */ }
	}
}
