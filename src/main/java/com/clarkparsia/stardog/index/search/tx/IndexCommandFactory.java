/*
 * Produces IndexCommands for the same type byte that IndexCommand passes to its superclass,
 * leaving the strategy and index connection unset for the owning transaction to supply.
 */
package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.cmd.TxCommand;

final class IndexCommandFactory implements CommandFactory<SearchIndexConnection> {
    public byte getType() {
        return (byte) 5;
    }

    public TxCommand<SearchIndexConnection> create(StatementSource<? extends Exception> source) {
        return new IndexCommand(source);
    }
}
