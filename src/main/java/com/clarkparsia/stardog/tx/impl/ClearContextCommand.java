package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexRemoveCommand;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>Transaction command that clears one context of the index. The payload is the copy of the
 * statements of that context, each carrying its context, and clearing removes exactly those.</p>
 */
final class ClearContextCommand extends AbstractTxCommand<IndexWriter> {

	ClearContextCommand(final StatementSource<? extends Exception> theContextStatements) {
		super(CLEAR_CONTEXT, theContextStatements);
	}

	@Override
	public void execute(final IndexWriter theWriter) throws XAException {
		try {
			new IndexRemoveCommand(getPayload()).apply(theWriter);
		}
		catch (IndexException e) {
			throw new XAExceptionWithCause("Failed to clear the context from the index: " + e.getMessage(), e);
		}
	}
}
