/*
 * Builds the graph of statements whose subject is a given resource, reading quads in
 * subject-predicate-object order and resolving their ids back to values through the reader's
 * mappings.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;

import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.GraphImpl;

class SubjectDescribeStrategy implements DescribeStrategy {
	@Override
	public Graph describe(IndexReader reader, Value resource) throws IndexingException {
		long id = reader.getMappings().getID(resource);
		Iterator<Quad> quads = IteratorBuilder.create(reader, IndexOrder.SPO).first(id).iterator();
		Graph result = new GraphImpl();
		// Only predicates are cached, per call; object ids are looked up for every quad.
		LongObjectOpenHashMap<URI> predCache = new LongObjectOpenHashMap<URI>();
		while (quads.hasNext()) {
			Quad quad = quads.next();
			URI pred = predCache.get(quad.getY());
			if (pred == null) {
				pred = (URI) reader.getMappings().getValue(quad.getY());
				predCache.put(quad.getY(), pred);
			}
			// The given value is cast to Resource as the subject, so it must be a Resource; a
			// context id of -1 yields a null context.
			result.add(new ContextStatementImpl((Resource) resource, pred, reader.getMappings().getValue(quad.getZ()), quad.getContext() == -1 ? null : (Resource) reader.getMappings().getValue(quad.getContext())));
		}
		return result;
	}
}
