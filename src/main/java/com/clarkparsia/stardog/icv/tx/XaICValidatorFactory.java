package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.tx.log.TxBranchLog;

import java.util.Collection;

import javax.transaction.TransactionManager;

import org.openrdf.model.URI;

/**
 * <p>Factory for creating ICValidator instances.</p>
 * 
 * 
 */
public interface XaICValidatorFactory {

	/**
	 * Creates a {@link com.clarkparsia.stardog.icv.tx.XaICValidator} for the given sets of schema and data graphs. The validator works against the given
	 * {@link com.clarkparsia.stardog.index.IndexConnection}.
	 * 
	 * @param txns the transaction monitor
	 * @param log the log to use for transactional operations
	 * @param con the connection for the persistent triples in the database, and to use for the actual data transaction
	 * @param reasoner the connection to the persistent database-wide reasoners
	 * @param data the names of the graphs to use for the data graphs for validation
	 * @param dbName the name of the database
	 * @param useReasoner whether validation also checks the consistency of the data with the reasoner
	 * @return a new instance of an integrity constraint validator
	 */
	public XaICValidator create(final String dbName, final TransactionManager txns,
	                          final TxBranchLog log, final IndexConnection con, final ReasonerConnection reasoner,
	                          final QueryFactory queryFactory,
	                          final Collection<URI> data, final boolean useReasoner);
}
