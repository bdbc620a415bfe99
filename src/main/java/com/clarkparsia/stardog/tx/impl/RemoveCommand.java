/*
 * Wraps a payload of statements as a logged transaction command that removes them from the index.
 * On execution it hands the payload to an IndexRemoveCommand applied to the given writer.
 */
package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexRemoveCommand;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>Transaction command that removes the statements of its payload from the index.</p>
 */
final class RemoveCommand extends AbstractTxCommand<IndexWriter> {

	RemoveCommand(final StatementSource<? extends Exception> theSource) {
		super(REMOVE_TYPE, theSource);
	}

	@Override
	public void execute(final IndexWriter theWriter) throws XAException {
		try {
			new IndexRemoveCommand(getPayload()).apply(theWriter);
		}
		catch (IndexException e) {
			// Index failures are turned into an XAException that keeps the original as its cause.
			throw new XAExceptionWithCause("Failed to remove statements from the index: " + e.getMessage(), e);
		}
	}
}
