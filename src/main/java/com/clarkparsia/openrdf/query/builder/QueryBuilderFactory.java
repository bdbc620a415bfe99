package com.clarkparsia.openrdf.query.builder;

import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

/**
 * <p>Creates {@link QueryBuilder QueryBuilders}. For example
 * <code>select("name").group().atom("user", RDF.TYPE, aUserClass).atom("user", aNameProp, "name").closeGroup().query()</code>
 * builds the algebra of <code>select ?name where { ?user a &lt;userClass&gt; . ?user &lt;nameProp&gt; ?name }</code>.</p>
 */
public final class QueryBuilderFactory {

	/**
	 * Only static methods; no instances.
	 */
	private QueryBuilderFactory() {
	}

	/**
	 * Start a select query
	 *
	 * @param theVars the names of the projected variables
	 * @return the builder
	 */
	public static QueryBuilder<ParsedTupleQuery> select(final String... theVars) {
		return QueryBuilder.select(theVars);
	}

	/**
	 * Start an ask query
	 *
	 * @return the builder
	 */
	public static QueryBuilder<ParsedBooleanQuery> ask() {
		return QueryBuilder.ask();
	}

	/**
	 * Start a construct query; its template is given by {@link QueryBuilder#addProjectionStatement}
	 *
	 * @return the builder
	 */
	public static QueryBuilder<ParsedGraphQuery> construct() {
		return QueryBuilder.construct();
	}
}
