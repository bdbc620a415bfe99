package com.clarkparsia.openrdf;

import com.clarkparsia.openrdf.query.SesameQueryUtils;

import org.openrdf.model.Graph;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.base.RepositoryWrapper;

/**
 * <p>A {@link Repository} with shortcuts for asking queries and counting statements. Each call uses its own
 * connection, and the results are read into memory before it is closed.</p>
 */
public class ExtRepository extends RepositoryWrapper {

	public ExtRepository(final Repository theRepository) {
		super(theRepository);
	}

	/**
	 * Return the number of statements in the repository
	 *
	 * @return the number of statements
	 * @throws RepositoryException if the repository cannot be read
	 */
	public long size() throws RepositoryException {
		RepositoryConnection aConn = getConnection();

		try {
			return aConn.size();
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Evaluate a select query
	 *
	 * @param theQuery the query
	 * @return the answers
	 * @throws RepositoryException if the repository cannot be read
	 * @throws MalformedQueryException if the query is not valid
	 * @throws QueryEvaluationException if the query cannot be evaluated
	 */
	public TupleQueryResult selectQuery(final SesameQuery theQuery) throws RepositoryException, MalformedQueryException, QueryEvaluationException {
		RepositoryConnection aConn = getConnection();

		try {
			TupleQueryResult aResult = aConn.prepareTupleQuery(theQuery.getLanguage(), theQuery.getQueryString()).evaluate();

			try {
				return new MutableTupleQueryResult(aResult);
			}
			finally {
				aResult.close();
			}
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * Evaluate a construct (or describe) query
	 *
	 * @param theQuery the query
	 * @return the constructed graph
	 * @throws RepositoryException if the repository cannot be read
	 * @throws MalformedQueryException if the query is not valid
	 * @throws QueryEvaluationException if the query cannot be evaluated
	 */
	public Graph constructQuery(final SesameQuery theQuery) throws RepositoryException, MalformedQueryException, QueryEvaluationException {
		RepositoryConnection aConn = getConnection();

		try {
			return SesameQueryUtils.asGraph(aConn.prepareGraphQuery(theQuery.getLanguage(), theQuery.getQueryString()).evaluate());
		}
		finally {
			aConn.close();
		}
	}
}
