/*
 * Declares operations on statement sources for an XaConnection whose wrapped object is an
 * IndexWriter, each reporting failure as XAException.
 */
package com.clarkparsia.stardog.tx.xa;

import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.rdf.StatementSource;

import javax.transaction.xa.XAException;

import org.openrdf.model.Resource;

/**
 * <p>Represents an {@link XaConnection} which is using an {@link IndexWriter} for the underlying connection.</p>
 *
 */
public interface XaIndexConnection extends XaConnection<IndexWriter> {

    /**
     * The wildcard accepts a source parameterized by any Exception subtype.
     */
    public void add(StatementSource<? extends Exception> statements) throws XAException;

    public void remove(StatementSource<? extends Exception> statements) throws XAException;

    public StatementSource<? extends Exception> clearAll() throws XAException;

    public StatementSource<? extends Exception> clearContext(Resource res) throws XAException;

    public void begin() throws XAException;

    public long size() throws XAException;
}
