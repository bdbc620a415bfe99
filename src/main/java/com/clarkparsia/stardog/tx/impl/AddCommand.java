package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexAddCommand;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>Transaction command that adds the statements of its payload to the index.</p>
 */
final class AddCommand extends AbstractTxCommand<IndexWriter> {

	AddCommand(final StatementSource<? extends Exception> theSource) {
		super(ADD_TYPE, theSource);
	}

	/**
	 * Nothing is undone here: the writer's own rollback discards the additions.
	 */
	@Override
	public void execute(final IndexWriter theWriter) throws XAException {
		try {
			new IndexAddCommand(getPayload()).apply(theWriter);
		}
		catch (IndexException e) {
			throw new XAExceptionWithCause("Failed to add statements to the index: " + e.getMessage(), e);
		}
	}
}
