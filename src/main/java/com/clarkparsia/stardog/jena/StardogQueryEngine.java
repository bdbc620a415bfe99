/*
 * ARQ query engine that sends each whole query to a Stardog connection as text instead of
 * evaluating its algebra. register adds the shared factory to ARQ's registry so that Stardog
 * datasets are routed here. getPlan rewrites CONSTRUCT text, turns the start binding into query
 * parameters, runs the query according to its form, and wraps the results. QIteratorImpl converts
 * each Sesame binding set into a Jena binding through JenaSesameUtils. The query runs inside
 * getPlan, and the plan only hands back the iterator already opened.
 */
package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.ARQException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.Plan;
import com.hp.hpl.jena.sparql.engine.PlanBase;
import com.hp.hpl.jena.sparql.engine.QueryEngineBase;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.QueryEngineRegistry;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingHashMap;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterNullIterator;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSingleton;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.Context;

import java.util.Iterator;

import org.openjena.atlas.io.IndentedWriter;
import org.openjena.atlas.lib.Closeable;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Stardog query engine for Jena</p>
 */
class StardogQueryEngine extends QueryEngineBase {
	private StardogDatasetGraph datasetGraph;
	private Query query;

	/**
	 * The single factory instance that register places in ARQ's QueryEngineRegistry.
	 */
	private static QueryEngineFactory queryEngineFactory = new StardogQueryEngineFactory();

	StardogQueryEngine(Query theQuery, StardogDatasetGraph theDatasetGraph, Binding theBinding, Context theContext) {
		super(theQuery, theDatasetGraph, theBinding, theContext);
		query = theQuery;
		datasetGraph = theDatasetGraph;
	}

	public static void register() {
		QueryEngineRegistry.addFactory(queryEngineFactory);
	}

	@Override
	protected Op modifyOp(final Op theOp) {
		// Left as the identity because the algebra is never evaluated; only the query text is
		// used.
		return theOp;
	}

	@Override
	protected QueryIterator eval(final Op theOp, final DatasetGraph theDatasetGraph, final Binding theBinding, final Context theContext) {
		return null;  // don't need it because we implement getPlan
	}

	@Override
	public Plan getPlan() {
		// For CONSTRUCT the first case-insensitive construct template is replaced by select *, so
		// "CONSTRUCT { ?s ?p ?o } WHERE {...}" is sent as "select * WHERE {...}" and the server
		// returns WHERE bindings rather than triples.
		try {
			// The whole query is sent to the connection as SPARQL text; none of it is evaluated by
			// ARQ.
			// TODO: use a sparql serializer
			final com.clarkparsia.stardog.api.Query aQuery = datasetGraph.connection().query(query.isConstructType() || query.isDescribeType()
				? query.toString().replaceFirst("(?i)construct[\\s]*\\{[^}]*\\}", "select *")
				: query.toString());

			// the initial binding of the execution becomes the parameters of the query
			for (Iterator<Var> aVars = getStartBinding().vars(); aVars.hasNext(); ) {
				Var aVar = aVars.next();
				// Every variable of the start binding becomes a named query parameter, with its
				// Jena node converted to a Sesame value; for example a start binding of ?x to a
				// URI sets parameter "x" to that URI.
				aQuery.parameter(aVar.getVarName(), JenaSesameUtils.value(getStartBinding().get(aVar)));
			}

			QueryIterator aIter = null;

			if (query.isSelectType()) {
				aIter = new QIteratorImpl(aQuery.executeSelect());
			}
			else if (query.isAskType()) {
				boolean aResult = aQuery.executeAsk();

				if (aResult) {
					// The ASK answer is carried by the number of rows: one empty binding for true,
					// no rows for false.
					aIter = QueryIterSingleton.create(BindingFactory.create(), null);
				}
				else {
					aIter = new QueryIterNullIterator(null);
				}
			}
			else if (query.isConstructType() || query.isDescribeType()) {
				// After the rewrite above, CONSTRUCT and DESCRIBE queries are run as selects, so
				// their iterator yields variable bindings, not triples.
				aIter = new QIteratorImpl(aQuery.executeSelect());
			}
			else {
				// UPDATE and any other query form are rejected here before anything is returned.
				throw new ARQException("Unknown or unsupported query type");
			}

			final QueryIterator aFinalIter = aIter;
			
			// iteratorOnce returns the iterator built above, so results come from the execution
			// that already ran in getPlan.
			return new PlanBase(null, aIter) {
				@Override
				protected QueryIterator iteratorOnce() {
					return aFinalIter;
				}
			};
		}
		catch (StardogException e) {
			// Server-side failures surface to ARQ callers as ARQException.
			throw new ARQException(e);
		}
	}

	/**
	 * Adapts a Sesame TupleQueryResult to ARQ. The base class calls hasNextBinding before
	 * moveToNextBinding, and calls closeIterator when iteration ends or is closed.
	 */
	public static class QIteratorImpl extends QueryIteratorBase implements Closeable {
		private TupleQueryResult results;

		public QIteratorImpl(final TupleQueryResult theResult) {
			results = theResult;
		}

		@Override
		protected boolean hasNextBinding() {
			try {
				return results.hasNext();
			}
			catch (QueryEvaluationException e) {
				// Only the cause is passed on, so the query evaluation wrapper is dropped from the
				// reported error.
				throw new ARQException(e.getCause());
			}
		}

		@Override
		protected Binding moveToNextBinding() {
			try {
				final BindingSet aBinding = results.next();

				final BindingMap aResult = new BindingHashMap();

				for (String aBindingName : aBinding.getBindingNames()) {
					// Every name in the Sesame binding set is added under Var.alloc of that name,
					// with its value converted by JenaSesameUtils.node.
					aResult.add(Var.alloc(aBindingName), JenaSesameUtils.node(aBinding.getValue(aBindingName)));
				}
				
				return aResult;
			}
			catch (QueryEvaluationException e) {
				throw new ARQException(e.getCause());
			}
		}

		@Override
		protected void closeIterator() {
			try {
				// Closing the result releases what the server holds for the query.
				results.close();
			}
			catch (QueryEvaluationException e) {
				throw new ARQException(e.getCause());
			}
		}

		public void output(final IndentedWriter theWriter, final SerializationContext theContext) {

		}

		@Override
		protected void requestCancel() {

		}
	}
}
