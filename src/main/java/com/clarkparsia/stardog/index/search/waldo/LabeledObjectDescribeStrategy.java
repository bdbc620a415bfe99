package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Sets;
import com.google.inject.Singleton;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>A describe strategy that can pick up labels from data hanging off objects of the given object to enable the search
 * strategy to index data that indicates its alternate names using other means than rdfs:label</p>
 *
 */
@Singleton
public final class LabeledObjectDescribeStrategy extends DelegatingDescribeStrategy {

	private static final Timer timer = GlobalTimer.get("Ldescribe");

	/**
	 * Create new LabeledObjectDescribeStrategy that sits on top of the given strategy
	 *
	 * @param theStrategy
	 */
	public LabeledObjectDescribeStrategy(final DescribeStrategy theStrategy) {
		super(theStrategy);
	}

	/**
	 * IN addition to describing the given object using the local strategy, this method will discover if the object
	 * points to any other URIs and if those URIs have any labels, it will add these new statements to the returned
	 * Graph.
	 * 
	 * @param theObject
	 * @return
	 */
	@Override
	public Graph describe(final IndexReader theIndex, final Value theObject) throws IndexingException {
		// The timer covers only the label lookup below, not the delegate's describe.
		final Graph aGraph = super.describe(theIndex, theObject);

		timer.start();

		// for each object, find its label and add that to the graph
		final Set<Resource> aLabelLookupSet = Sets.newHashSet();

		for (final Iterator<Statement> aTripleIter = aGraph.iterator(); aTripleIter.hasNext();) {
			final Statement aStmt = aTripleIter.next();

			if (aStmt.getObject() instanceof Resource) {
				aLabelLookupSet.add((Resource) aStmt.getObject());
			}
		}

		// Both ids are resolved once outside the loop rather than per resource.
		long aRDFSLabelID = theIndex.getMappings().getID(RDFS.LABEL);
		long aRDFSCommentID = theIndex.getMappings().getID(RDFS.COMMENT);

		// The loop iterates the separate set, so adding statements to the graph inside it is safe.
		for (final Resource aLink : aLabelLookupSet) {
			// Resources that already have a label or comment in the graph are left as they are.
			if (!aGraph.match(aLink, RDFS.LABEL, null).hasNext() && 
					!aGraph.match(aLink, RDFS.COMMENT, null).hasNext()) {

				Iterator<Quad> aQuadIter = IteratorBuilder.create(theIndex, IndexOrder.SPO)
						.first(theIndex.getMappings().getID(aLink))
						.second(aRDFSLabelID)
						.iterator();

				// Comments are consulted only when the resource has no stored label.
				if(!aQuadIter.hasNext()) {
					aQuadIter = IteratorBuilder.create(theIndex, IndexOrder.SPO)
							.first(theIndex.getMappings().getID(aLink))
							.second(aRDFSCommentID)
							.iterator();
				}

				if (aQuadIter.hasNext()) {
					while(aQuadIter.hasNext()) {
						// Comments found by the fallback are also added as rdfs:label.
						aGraph.add(aLink, RDFS.LABEL, theIndex.getMappings().getValue(aQuadIter.next().getZ()));	
					}
				}
				else {
					// add a localname version of the URI
					if (aLink instanceof URI) {
						// The local-name fallback applies only to URIs; a blank node without
						// labels gets nothing.
						aGraph.add(aLink, RDFS.LABEL, StardogValueFactory.instance().createLiteral(((URI)aLink).getLocalName()));
					}
				}
			}
		}

		timer.stop();

		return aGraph;
	}
}
