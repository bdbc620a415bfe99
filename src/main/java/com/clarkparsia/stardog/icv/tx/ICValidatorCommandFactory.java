/*
 * Produces validation commands of type 37, matching the code ICValidationCommand passes to its
 * superclass. create ignores the statement source and builds a command with all nulls, whose
 * execute does nothing.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.cmd.TxCommand;

/**
 * 
 * Transaction command factory.
 * 
 */
final class ICValidatorCommandFactory implements CommandFactory<IndexConnection> {
	@Override public byte getType() {
		return 37;
	}

	@Override public TxCommand<IndexConnection> create(final StatementSource<? extends Exception> ss) { 
		return new ICValidationCommand(null, null, null, null);
	}
}
