package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.cmd.Types;

/**
 * <p>Rebuilds the index command that clears the whole index from its logged payload, when a transaction is
 * recovered.</p>
 */
final class ClearAllCommandFactory implements CommandFactory<IndexWriter> {

	@Override
	public byte getType() {
		return Types.CLEAR_ALL;
	}

	@Override
	public TxCommand<IndexWriter> create(final StatementSource<? extends Exception> theSource) {
		return new ClearCommand(theSource);
	}
}
