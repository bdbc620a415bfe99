package com.clarkparsia.stardog.query;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexReaderSupplier;
import com.clarkparsia.stardog.index.impl.IndexConnectionReaderSupplier;
import com.clarkparsia.stardog.index.impl.IndexReaderSupplierImpl;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;

/**
 * Factory class for producing queries to execute against index(es).
 *
 * 
 */
public final class DefaultQueryFactory implements QueryFactory {

	/**
	 * Generator to use for creating query evaluation plans
	 */
	private final PlanGenerator planGenerator;

	/**
	 * Executable plan factory to use for converting evaluation plans into executable plans
	 */
	private final ExecutablePlanFactory executablePlanFactory;

	/**
	 * The supplier of Index Readers the factory will use
	 */
	private final IndexReaderSupplier readerSupplier;

	/**
	 * Null when built through the constructors that take only a connection or reader. The same
	 * holds for the search connection below.
	 */
	private final ReasonerConnection reasonerConnection;

	private final SearchIndexConnection searchIndexConnection;

	/**
	 * Each thread lazily gets its own parser on first use, so concurrent createQuery calls never
	 * share one instance.
	 */
	private static ThreadLocal<SPARQLParser> parserCache = new ThreadLocal<SPARQLParser>() {
		@Override
		public SPARQLParser initialValue() {
			return new SPARQLParser();
		}
	};

	/**
	 * Builds a factory with no reasoner and no search connection; both are passed as null.
	 */
	public DefaultQueryFactory(final PlanGenerator planGenerator, final ExecutablePlanFactory executablePlanFactory,
								final IndexConnection connection) {
		this(planGenerator, executablePlanFactory, new IndexConnectionReaderSupplier(connection), null, null);
	}

	public DefaultQueryFactory(final PlanGenerator planGenerator,
	                           final ExecutablePlanFactory executablePlanFactory,
	                           final IndexReader reader) {
		this(planGenerator, executablePlanFactory, new IndexReaderSupplierImpl(reader), null, null);
	}

	public DefaultQueryFactory(final PlanGenerator planGenerator, final ExecutablePlanFactory executablePlanFactory,
								final IndexConnection connection, final ReasonerConnection reasonerConnection,
								final SearchIndexConnection searchIndexConnection) {
		this(planGenerator, executablePlanFactory, new IndexConnectionReaderSupplier(connection), reasonerConnection,
			searchIndexConnection);
	}

	public DefaultQueryFactory(final PlanGenerator planGenerator, final ExecutablePlanFactory executablePlanFactory,
								final IndexReader reader, final ReasonerConnection reasonerConnection,
								final SearchIndexConnection searchIndexConnection) {
		this(planGenerator, executablePlanFactory, new IndexReaderSupplierImpl(reader), reasonerConnection, searchIndexConnection);
	}

	/**
	 * Every public constructor ends here, wrapping its connection or reader in a supplier.
	 */
	protected DefaultQueryFactory(final PlanGenerator planGenerator, final ExecutablePlanFactory executablePlanFactory,
	                              final IndexReaderSupplier readerSupplier, final ReasonerConnection reasonerConnection,
	                              final SearchIndexConnection searchIndexConnection) {
		this.planGenerator = planGenerator;
		this.readerSupplier = readerSupplier;
		this.executablePlanFactory = executablePlanFactory;
		this.reasonerConnection = reasonerConnection;
		this.searchIndexConnection = searchIndexConnection;
	}

	/**
	 * Create a query from the provided query
	 * 
	 * @param qry - the SPARQL query string
	 * @param baseURI the base URI of the query
	 * @return an executable index query
	 * @throws StardogException if the query could not be parsed
	 */
	@Override
	public IndexQuery createQuery(final String qry, String baseURI) throws StardogException {
		try {
			// A MalformedQueryException from parsing is rethrown below as a StardogException.
			final ParsedQuery parsed = parserCache.get().parseQuery(qry, baseURI);

			// The query text and base URI are kept next to the parsed form.
			return new IndexQueryImpl(planGenerator, executablePlanFactory, readerSupplier, reasonerConnection, searchIndexConnection, qry, baseURI, parsed);
		}
		catch (MalformedQueryException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * Create a query from the provided query
	 * 
	 * @param parsed the parsed form of query
	 * @return an executable index query
	 */
	public IndexQuery createQuery(final ParsedQuery parsed) {
		// Only the parsed form exists here, so the query string and base URI are passed as null.
		return new IndexQueryImpl(planGenerator, executablePlanFactory, readerSupplier, reasonerConnection, searchIndexConnection, null, null, parsed);
	}
	
	/**
	 * Return the IndexReader underlying the queries
	 *
	 * @return the index reader 
	 */
	public IndexReader getReader() {
		// The supplier is asked on every call; the factory stores no reader of its own.
		return readerSupplier.get();
	}

}
