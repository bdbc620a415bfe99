/*
 * Builds the graph of statements whose object is a given value, reading quads from the index in
 * object-subject-predicate order. Ids from the quads are turned back into values through the
 * reader's mappings, using per-call caches so a repeated URI subject or predicate id is resolved
 * once.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.GraphImpl;

final class ObjectDescribeStrategy implements DescribeStrategy {

	@Override
	public Graph describe(IndexReader reader, Value resource) throws IndexingException {
		long id = reader.getMappings().getID(resource);
		SkippingIterator<Quad> quads = IteratorBuilder.create(reader, IndexOrder.OSP).third(id).iterator();
		Graph result = new GraphImpl();
		// The caches live only for this call. subjCache holds only URI subjects, so a non-URI
		// subject id is looked up again each time it recurs.
		LongObjectOpenHashMap<URI> predCache = new LongObjectOpenHashMap<URI>();
		LongObjectOpenHashMap<URI> subjCache = new LongObjectOpenHashMap<URI>();
		while (quads.hasNext()) {
			Quad quad = quads.next();
			Value subj = subjCache.get(quad.getX());
			if (subj == null) {
				subj = reader.getMappings().getValue(quad.getX());
				if (subj instanceof URI) {
					subjCache.put(quad.getX(), (URI) subj);
				}
			}
			// only statements with a URI subject are described
			if (subj instanceof URI) {
				URI pred = predCache.get(quad.getY());
				if (pred == null) {
					pred = (URI) reader.getMappings().getValue(quad.getY());
					predCache.put(quad.getY(), pred);
				}
				// A context id of -1 yields a statement with a null context; any other id is
				// resolved and cast to Resource.
				result.add(new ContextStatementImpl((URI) subj, pred, resource, quad.getContext() == -1 ? null : (Resource) reader.getMappings().getValue(quad.getContext())));
			}
		}
		return result;
	}
}
