package com.clarkparsia.openrdf;

import org.openrdf.query.QueryLanguage;

/**
 * <p>The text of a query together with its query language.</p>
 */
public final class SesameQuery {

	private final QueryLanguage mLanguage;

	private final String mQueryString;

	private SesameQuery(final QueryLanguage theLanguage, final String theQueryString) {
		mLanguage = theLanguage;
		mQueryString = theQueryString;
	}

	/**
	 * Create a SPARQL query
	 *
	 * @param theQueryString the text of the query
	 * @return the query
	 */
	public static SesameQuery sparql(final String theQueryString) {
		return new SesameQuery(QueryLanguage.SPARQL, theQueryString);
	}

	public QueryLanguage getLanguage() {
		return mLanguage;
	}

	public String getQueryString() {
		return mQueryString;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return mQueryString;
	}
}
