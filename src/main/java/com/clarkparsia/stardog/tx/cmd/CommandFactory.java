/*
 * Builds commands of one type from a statement source; the type keys provider lookup.
 */
package com.clarkparsia.stardog.tx.cmd;

import com.clarkparsia.stardog.rdf.StatementSource;

public interface CommandFactory<T> {

	public byte getType();

	public TxCommand<T> create(StatementSource<? extends Exception> theSyncable);
}
