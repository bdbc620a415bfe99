package com.clarkparsia.stardog.index.search.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;

/**
 * <p>
 * A factory for creating instances of {@link XaSearchConnection}s from those bound by Guice.
 * </p>
 */
public interface XaSearchConnectionFactory {

    public XaSearchConnection create(String dbName, TxBranchLog bl, IndexConnection ic,
            SearchIndexConnection sc, boolean autocommit);

}
