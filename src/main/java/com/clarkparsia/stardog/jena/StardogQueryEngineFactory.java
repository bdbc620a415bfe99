package com.clarkparsia.stardog.jena;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.ARQInternalErrorException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.engine.Plan;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.util.Context;

class StardogQueryEngineFactory implements QueryEngineFactory {
	public boolean accept(final Query q, final DatasetGraph theDatasetGraph, final Context theContext) {
		// Claims Stardog dataset graphs, and also any dataset whose default graph is a StardogGraph, which
		// covers models from SDJenaFactory.createModel.
		return theDatasetGraph instanceof StardogDatasetGraph || theDatasetGraph.getDefaultGraph() instanceof StardogGraph;
	}

	public Plan create(final Query theQuery, final DatasetGraph theDatasetGraph, final Binding theBinding, final Context theContext) {
		StardogDatasetGraph aDatasetGraph;

		if (theDatasetGraph instanceof StardogDatasetGraph) {
			aDatasetGraph = (StardogDatasetGraph)theDatasetGraph;
		}
		else if (theDatasetGraph.getDefaultGraph() instanceof StardogGraph) {
			// The connection of that graph is wrapped in a new StardogDatasetGraph so that the engine has a
			// connection to query.
			aDatasetGraph = new StardogDatasetGraph(((StardogGraph)theDatasetGraph.getDefaultGraph()).connection());
		}
		else {
			throw new ARQInternalErrorException("Unsupported dataset graph type provided to create");
		}

		return new StardogQueryEngine(theQuery, aDatasetGraph, theBinding, theContext).getPlan();		
	}

	public boolean accept(final Op theOp, final DatasetGraph theDatasetGraph, final Context theContext) {
		// Algebra-level evaluation is never claimed, so the registry does not route to create(Op,
		// ...).
		return false;
	}

	public Plan create(final Op theOp, final DatasetGraph theDatasetGraph, final Binding theBinding, final Context theContext) {
		throw new ARQInternalErrorException("Cannot create directly from alegbra expression");
	}
}
