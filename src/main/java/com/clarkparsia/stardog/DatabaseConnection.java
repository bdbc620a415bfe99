/*
 * Declares a connection to one database. It creates queries through QueryFactory and runs
 * transactions through SupportsTransactions, with failures raised as StardogException. It also
 * changes data from StatementSource inputs and reports reasoning, search and consistency state.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.search.Searchable;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.tx.SupportsTransactions;

import java.util.Collection;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

public interface DatabaseConnection extends QueryFactory, SupportsTransactions<StardogException> {

    String getName();

    boolean isOpen();

    void close() throws StardogException;

    /**
     * Redeclares the inherited createQuery so that it returns an IndexQuery.
     */
    @Override
    IndexQuery createQuery(String str, String base) throws StardogException;

    long size() throws StardogException;

    boolean isReasoning();

    boolean isSearchable();

    Searchable searchDocuments() throws StardogException;

    boolean isConsistent(Collection<URI> gNames) throws StardogException;

    StardogExplainer getExplainer() throws StardogException;

    void performReasoning() throws StardogException;

    /**
     * A source may throw any Exception type, but these methods declare only StardogException.
     */
    void reindex(StatementSource<? extends Exception> rdf) throws StardogException;

    void add(StatementSource<? extends Exception> rdf) throws StardogException;

    void remove(StatementSource<? extends Exception> rdf) throws StardogException;

    void clearAll() throws StardogException;

    void clearContext(Resource context) throws StardogException;

    Iterable<Namespace> getNamespaces() throws StardogException;

}
