/*
 * Turns single statements, whole graphs and IO-loaded sources into add changes queued on the
 * owning connection. Each statement or graph call copies its data into a fresh in-memory graph,
 * which rejects invalid literals when both configuration flags are on. The data is repeated once
 * for each given context and then passed to addChange, which commits at once in autocommit mode
 * and otherwise needs an open transaction. Loading through io goes via IOImpl, whose listener
 * queues each source it receives in the same way.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.openrdf.ConstrainedGraph;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Adder;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSource;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.StatementImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default implementation of {@link Adder}</p>
 *
 */
public final class AdderImpl implements Adder {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Adder.class);

	/**
	 * The enclosing connection
	 */
	private AbstractConnection connection;

	/**
	 * Create a new adder for the provided connection
	 * @param theConn the connection
	 */
	public AdderImpl(AbstractConnection theConn) {
		this.connection = theConn;
	}

	/**
	 * {@inheritDoc}
	 */
	public Adder statement(final Statement theStatement) throws StardogException {
		// The statement's context is passed as one varargs element, so a null context becomes the
		// array {null} and yields a ContextStatementImpl with a null context.
		return statement(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject(), theStatement.getContext());
	}

	/**
	 * {@inheritDoc}
	 */
	public Adder statement(final Resource theSubject, final URI theProperty, final Value theValue, final Resource... theContext) throws StardogException {
		checkOpen();

		if (theSubject == null) {
			throw new StardogException("Cannot add a statement with a null subject");
		}

		if (theProperty == null) {
			throw new StardogException("Cannot add a statement with a null predicate");
		}

		if (theValue == null) {
			throw new StardogException("Cannot add a statement with a null object");
		}

		// A fresh graph per call means the queued change holds only this call's statements.
		Graph aGraph = Graphs.newGraph(new Statement[0]);

	    if (StardogConfiguration.get().CHECK_LITERALS_ON_INSERT &&
	    		StardogConfiguration.get().STRICT_PARSING) {
	        aGraph = ConstrainedGraph.of(aGraph,ConstrainedGraph.onlyValidLiterals());
	    }
		
		try {
			// Two contexts give two statements in the graph, and no contexts give one statement
			// without a context.
			if (theContext != null && theContext.length > 0) {
				for(Resource ctx : theContext) {
					aGraph.add(new ContextStatementImpl(theSubject, theProperty, theValue, ctx));
				}
			}
			else {
				aGraph.add(new StatementImpl(theSubject, theProperty, theValue));
			}
		}
		catch(ConstrainedGraph.StatementViolatedConstraintException e) {
		    // A statement rejected by the constrained graph surfaces as a StardogException, and
		    // nothing is queued.
		    throw new StardogException(e);
		}
		
		// This throws when no transaction is open and autocommit is off.
		connection.addChange(Change.add(new MemoryStatementSource(aGraph)));

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public Adder graph(final Graph theGraph, final Resource... theContext) throws StardogException {
		checkOpen();
		Graph aGraph = Graphs.newGraph(new Statement[0]);
        if (StardogConfiguration.get().CHECK_LITERALS_ON_INSERT &&
	    		StardogConfiguration.get().STRICT_PARSING) {
	        aGraph = ConstrainedGraph.of(aGraph,ConstrainedGraph.onlyValidLiterals());
	    }
        try {
    		if (theContext != null && theContext.length > 0) {
    			for(Resource ctx : theContext) {
    				// Each context adds another copy of the graph's statements under that context.
    				aGraph.addAll(Graphs.withContext(theGraph, ctx));
    			}
    		}
    		else {
    			aGraph.addAll(theGraph);
    		}
        }
        catch(ConstrainedGraph.StatementViolatedConstraintException e) {
            throw new StardogException(e);
        }
        

		connection.addChange(Change.add(new MemoryStatementSource(aGraph)));

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public IO io() throws StardogException {
		checkOpen();
		// Each call makes a new IOImpl whose listener queues every source it accepts as an add
		// change.
		return new IOImpl(connection, new ChangeListener());
	}

	/**
	 * @return the enclosing connection
	 */
	public Connection done() throws StardogException {
		checkOpen();
		return connection;
	}

	private void checkOpen() throws StardogException {
		// A closed connection fails with IllegalStateException rather than StardogException.
		if (!connection.isOpen()) {
			throw new IllegalStateException("Enclosing connection has been closed, cannot complete add operation");
		}
	}

	/**
	 * Listener for returning data from operations on a connection
	 *
	 */
	private class ChangeListener implements IOImpl.IOListener {
		@Override
		public void accept(final StatementSource theSource) throws StardogException{
			connection.addChange(Change.add(theSource));
		}
	}
}
