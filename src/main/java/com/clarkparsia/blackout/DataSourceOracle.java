package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.Expression;

/**
 * Class that can be extended in order to answer questions regarding the information present in the underlying data store that is managed by the clients of the classes of this package.
 */
public class DataSourceOracle {

	/**
	 * Answers the query concerning whether the data source can answer empty to a query of one term. True can be returned whenever there is a suspicion, but false should be returned when it is certain enough.
	 *
	 * @param pTerm a term in OWL, can be atomic concept, quantified role, etc.
	 * @return true if the data source can not return any results for the provided query, false when it can be certain enough.
	 */
	public boolean isEmpty(Expression pTerm) throws UnsupportedOperationException {

		// By default, every term is reported as possibly having data, so no single atom gets
		// pruned unless a subclass overrides this.
		return false;
	}

	/**
	 * Answers the query concerning whether the data source can answer empty to a query of two term. True can be returned whenever there is a suspicion, but false should be returned when it is certain enough.
	 *
	 * @param pArgument    a term in OWL, can be atomic concept, quantified role, etc.
	 * @param pFillerTerm a term in OWL, can be atomic concept, quantified role, etc.
	 * @return true if the data source can not return any results for the provided query, false when it can be certain enough.
	 */
	public boolean isEmpty(Expression pArgument, Expression pFillerTerm) throws UnsupportedOperationException {
		// There is no default answer for two terms. Callers such as DataOracle.isEmpty(Term, Term)
		// receive this exception unless a subclass overrides the method.
		throw new UnsupportedOperationException();
	}
}
