package com.clarkparsia.stardog.jena;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Getter;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.graph.TransactionHandler;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.query.QueryHandler;
import com.hp.hpl.jena.graph.query.SimpleQueryHandler;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;
import com.hp.hpl.jena.sparql.graph.GraphBase2;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A Jena graph implementation which reads and writes from a Stardog API {@link Connection}.</p>
 */
class StardogGraph extends GraphBase2 {


	/**
	 * The stardog connection
	 */
	private Connection conn;

	/**
	 * Context which this graph operates in
	 */
	private Resource[] contexts;

	/**
	 * Create a new StardogGraph
	 *
	 * @param conn the connection
	 * @param contexts the contexts this graph reads from and writes to
	 */
	StardogGraph(final Connection conn, final Resource... contexts) {
		this.conn = conn;
		this.contexts = contexts;

		// The bulk handler is handed the same contexts array, so bulk and single-triple writes
		// target the same contexts.
		bulkHandler = new StardogBulkUpdateHandler(conn, this.contexts);
	}

	/**
	 * Return the underlying connection this graph wraps
	 *
	 * @return the connection
	 */
	Connection connection() {
		return conn;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public QueryHandler queryHandler() {
		return new SimpleQueryHandler(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PrefixMapping createPrefixMapping() {
		return new PrefixMappingImpl();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ExtendedIterator<Triple> graphBaseFind(final TripleMatch m) {
		final Resource aSubj = JenaSesameUtils.resource(m.getMatchSubject());
		final URI aPred = JenaSesameUtils.uri(m.getMatchPredicate());
		final Value aObj = JenaSesameUtils.value(m.getMatchObject());

		try {
			// Null or empty contexts mean the query is issued with no context restriction.
			if (contexts == null || contexts.length == 0) {
				return new IterationIterator<>(
				          this.conn.get().subject(aSubj).predicate(aPred).object(aObj).iterator(JenaSesameUtils.TOTRIPLE));
			}
			else {
				// one iteration per context, concatenated into a single result
				Set anIterList = Sets.newHashSet();

				Getter aGetter = this.conn.get().subject(aSubj).predicate(aPred).object(aObj);
				for (Resource aContext : contexts) {
					anIterList.add(aGetter.context(aContext).iterator(JenaSesameUtils.TOTRIPLE));
				}

				return new IterationIterator<>(Iterations.all(anIterList));
			}
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	@Override
	public TransactionHandler getTransactionHandler() {
		// A new handler is built on each call, but every one wraps this graph's shared connection.
		return new StardogTransactionHandler(conn);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performDelete(final Triple theT) {
		final Resource aSubj = JenaSesameUtils.resource(theT.getSubject());
		final URI aPred = JenaSesameUtils.uri(theT.getPredicate());
		final Value aObj = JenaSesameUtils.value(theT.getObject());

		try {
			if (contexts == null || contexts.length == 0) {
				this.conn.remove().statements(aSubj, aPred, aObj);
			}
			else {
				// With contexts set, the triple is removed from each listed context by a separate
				// call.
				for (Resource aContext : contexts) {
					this.conn.remove().statements(aSubj, aPred, aObj, aContext);
				}
			}
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	@Override
	public void close() {
		// The base graph is closed before the connection. A failure closing the connection is
		// thrown after the graph is already marked closed.
		super.close();
		try {
			conn.close();
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performAdd(final Triple theT) {
		final Resource aSubj = JenaSesameUtils.resource(theT.getSubject());
		final URI aPred = JenaSesameUtils.uri(theT.getPredicate());
		final Value aObj = JenaSesameUtils.value(theT.getObject());

		try {
			if (contexts == null || contexts.length == 0) {
				this.conn.add().statement(aSubj, aPred, aObj);
			}
			else {
				// With two contexts the triple is written twice, once into each context.
				for (Resource aContext : contexts) {
					this.conn.add().statement(aSubj, aPred, aObj, aContext);
				}
			}
		}
		catch (StardogException e) {
			throw new JenaException(e);
		}
	}

	/**
	 * {@inheritdoc}
	 */
	@Override
	protected int graphBaseSize() {
		try {
			// The count is that of the graph's own contexts (of the default graph when it has none),
			// counted by the database, and is capped to fit an int. For example, 3,000,000,000
			// statements are reported as 2,147,483,647. A failure is thrown as a JenaException.
			StringBuilder aQuery = new StringBuilder("select (count(*) as ?c)");
			for (Resource aContext : contexts) {
				// a null context, as for a null graph node, is the default graph: the query has no
				// from for it
				if (aContext != null) {
					aQuery.append(" from ").append(SesameQueryUtils.getARQSPARQLQueryString(aContext));
				}
			}

			TupleQueryResult aResult = this.conn.query(aQuery.append(" where { ?s ?p ?o }").toString()).executeSelect();
			try {
				return (int)Math.min(((Literal)aResult.next().getValue("c")).longValue(), Integer.MAX_VALUE);
			}
			finally {
				aResult.close();
			}
		}
		catch (Exception e) {
			throw new JenaException(e);
		}
	}
}
