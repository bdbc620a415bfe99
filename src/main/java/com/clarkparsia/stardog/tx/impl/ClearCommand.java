package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>Transaction command that clears the whole index. The payload is the copy of the statements that
 * were in the index; it is logged with the command but not needed to execute it.</p>
 */
final class ClearCommand extends AbstractTxCommand<IndexWriter> {

	ClearCommand(final StatementSource<? extends Exception> theRemoved) {
		super(CLEAR_ALL, theRemoved);
	}

	@Override
	public void execute(final IndexWriter theWriter) throws XAException {
		try {
			theWriter.clear();
		}
		catch (IndexException e) {
			throw new XAExceptionWithCause("Failed to clear the index: " + e.getMessage(), e);
		}
	}
}
