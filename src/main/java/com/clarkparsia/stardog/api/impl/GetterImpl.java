/*
 * Reads statements from a connection by turning an optional subject, predicate, object and context
 * into a SPARQL query. The setters store the pattern in fields and return this, so calls chain.
 * iterator builds and runs the query, and statement and graph both drain such an iteration and
 * close it. The pattern persists until reset or overwritten, and each read first checks that the
 * connection is open.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.ContextAwareStatement;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Getter;
import com.clarkparsia.stardog.sesame.GraphQueryResultIteration;
import com.google.common.base.Function;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Default implementation of {@link com.clarkparsia.stardog.api.Getter}.</p>
 *
 * <p>Instances of this implementation are used to fetch knowledge from a db via a {@link com.clarkparsia.stardog.api.Connection}.</p>
 *
 * 
 */
public final class GetterImpl implements Getter {
	/**
	 * The connection that runs the generated SPARQL and whose open state every read checks.
	 */
	protected AbstractConnection mConnection;

	/**
	 * A null pattern field means no filter on that position.
	 */
	protected Resource mSubject;

	protected URI mPredicate;

	protected Value mObject;

	/**
	 * Null or Contexts.DEFAULT queries the default graph; Contexts.ALL switches to a query over
	 * the named graphs; any other value is used as a graph name.
	 */
	protected Resource mContext;

	/**
	 * Create a new GetterImpl
	 * @param conn the parent {@link com.clarkparsia.stardog.api.Connection} to the underlying db
	 */
	public GetterImpl(AbstractConnection conn) {
		mConnection = conn;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#subject(org.openrdf.model.Resource)
	 */
	public Getter subject(Resource subj) {
		mSubject = subj;

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#predicate(org.openrdf.model.URI)
	 */
	public Getter predicate(URI pred) {
		mPredicate = pred;

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#object(org.openrdf.model.Value)
	 */
	public Getter object(Value obj) {
		mObject = obj;

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#context(org.openrdf.model.Resource)
	 */
	public Getter context(Resource ctx) {
		mContext = ctx;

		return this;
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#iterator(org.openrdf.model.Resource, org.openrdf.model.URI, org.openrdf.model.Value, org.openrdf.model.Resource)
	 */
	public Iteration<Statement, StardogException> iterator(Resource subj, URI pred, Value obj, Resource context) throws StardogException {
		// Overwrites all four pattern fields, nulls included, and the values stay for later calls
		// on this getter.
		mSubject = subj;
		mPredicate = pred;
		mObject = obj;
		mContext = context;

		return iterator();
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#statement()
	 */
	public Statement statement() throws StardogException {
		// The open check comes before the null checks, so a closed connection fails with
		// IllegalStateException even when the pattern is incomplete.
		assertOpen();

		if (mSubject == null) {
			throw new StardogException("Subject is null, cannot get a single statement.  Set the subject or call iterator() or graph()");
		}

		if (mPredicate == null) {
			throw new StardogException("Predicate is null, cannot get a single statement.  Set the predicate or call iterator() or graph()");		
		}

		if (mObject == null) {
			throw new StardogException("Object is null, cannot get a single statement.  Set the object or call iterator() or graph()");
		}

		// Only the first match is returned, or null if there is none; the iteration is closed
		// either way.
		Iteration<Statement, StardogException> i = iterator();

		try {
			return (i.hasNext() ? i.next() : null);
		}
		finally {
			i.close();
		}
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#iterator()
	 */
	public Iteration<Statement, StardogException> iterator() throws StardogException {
		assertOpen();

		// for all contexts, select over the named graphs so that each statement keeps its graph
		if (mContext != null && mContext.equals(Contexts.ALL)) {
			StringBuffer qry = new StringBuffer("select ?s ?p ?o ?g\n");

			qry.append("from named").append(SesameQueryUtils.getARQSPARQLQueryString(Contexts.ALL)).append("\n");
			qry.append("where {\n");
			qry.append(" graph ?g {\n");

			appendFilters(qry);

			qry.append("}\n");
			qry.append("}\n");

			// Each row carries ?g, which TupleStatementIteration turns into the statement's
			// context.
			return new TupleStatementIteration(mConnection.query(qry.toString()).executeSelect());
		}
		else {
			StringBuffer qry = new StringBuffer("construct { ?s ?p ?o }");

			qry.append(" where { ");

			// Records whether a graph block was opened, so its closing brace is added after the
			// filters.
			boolean hasContext = false;

			if (mContext != null && !mContext.equals(Contexts.DEFAULT)) {
				hasContext = true;

				qry.append(" graph ").append(SesameQueryUtils.getARQSPARQLQueryString(mContext)).append(" {\n");
			}

			appendFilters(qry);

			// Closes the where block. With only a subject S set and no context, the query is
			// construct { ?s ?p ?o } where { filter(?s = S).  ?s ?p ?o. } .
			qry.append(" } ");

			if (hasContext) {
				qry.append("}");
			}

			// Both the graph result and the requested context, which may be null, are handed to
			// the iteration.
			return new GraphQueryResultIteration(mConnection.query(qry.toString()).executeGraph(), mContext);
		}
	}

	/**
	 * Each bound field adds one equality filter ahead of the triple pattern in the same group;
	 * with no fields bound the pattern matches everything.
	 */
	private void appendFilters(StringBuffer qry) {
		 if (mSubject != null) {
			 qry.append("filter(?s = ").append(SesameQueryUtils.getARQSPARQLQueryString(mSubject)).append("). ");
		 }

		 if (mPredicate != null) {
			 qry.append("filter(?p = ").append(SesameQueryUtils.getSPARQLQueryString(mPredicate)).append("). ");
		 }

		 if (mObject != null) {
			 qry.append("filter(?o = ").append(SesameQueryUtils.getARQSPARQLQueryString(mObject)).append("). ");
		 }

		 qry.append(" ?s ?p ?o.");
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#graph()
	 */
	public Graph graph() throws StardogException {
		assertOpen();

		// The whole result is drained into memory, and the iteration is closed even if adding
		// fails.
		Iteration<Statement, StardogException> i = iterator();

		try {
			Graph aRet = Graphs.contextGraph();

			while(i.hasNext()) aRet.add(i.next());

			return aRet;
		}
		finally {
			// make sure we close the underlying iterator
			i.close();
		}
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#iterator(com.google.common.base.Function)
	 */
	public <O> Iteration<O, StardogException> iterator(Function<Statement, O> f) throws StardogException {
		// iterator() runs here, so the query executes at this call; f is applied to the statements
		// it yields.
		return Iterations.transform(iterator(), f);
	}

	/**
	 * @see com.clarkparsia.stardog.api.Getter#reset()
	 */
	public void reset() throws StardogException {
		// Requires an open connection even though it only clears fields.
		assertOpen();

		mSubject = null;
		mPredicate = null;
		mObject = null;
		mContext = null;
	}

	protected void assertOpen() throws StardogException {
		if (!mConnection.isOpen()) {
			// Unchecked IllegalStateException, not the declared StardogException.
			throw new IllegalStateException("Operation cannot be performed, connection is not open");
		}
	}

	/**
	 * Adapts the SELECT rows of the all-contexts query into statements, one per row.
	 */
	private static class TupleStatementIteration extends AbstractIteration<Statement, StardogException> {
		private final TupleQueryResult result;

		public TupleStatementIteration(final TupleQueryResult result) {
			this.result = result;
		}

		public void close() throws StardogException {
			// super.close runs even when closing the result fails, before the wrapped exception
			// propagates.
			try {
				result.close();
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
			finally {
				super.close();
			}
		}

		protected Statement computeNext() throws StardogException {
			try {
				if (!result.hasNext()) {
					// endOfData marks the end once the result is exhausted.
					return endOfData();
				}

				BindingSet bs = result.next();

				// The casts rely on the query binding ?s and ?g to resources and ?p to a URI.
				return new ContextAwareStatement((Resource) bs.getValue("s"), (URI) bs.getValue("p"), bs.getValue("o"), (Resource) bs.getValue("g"));
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
		}
	}
}
