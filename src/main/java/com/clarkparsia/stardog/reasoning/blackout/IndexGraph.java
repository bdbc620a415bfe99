/*
 * Exposes the statements of chosen contexts of an index as a graph by turning each quad's numeric
 * ids back into RDF values. Each iteration opens a new SPOC-ordered scan limited to the stored
 * contexts and maps quads lazily through the reader's dictionary.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>The statements of the given contexts of an index, read through the index's dictionary. Every
 * call of {@link #iterator()} scans the index again.</p>
 */
/* package */ final class IndexGraph implements RdfGraph<Statement> {

	private final IndexReader mReader;

	private final long[] mContexts;

	IndexGraph(final IndexRDFFactory theFactory, final IndexReader theReader, final long[] theContexts) {
		mReader = theReader;
		mContexts = theContexts;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<Statement> iterator() {
		// The dictionary is fetched once per iterator and captured by the mapping function.
		final MappingDictionary aMappings = mReader.getMappings();
		final Iterator<Quad> aQuads = IndexUtils.selectIterator(mReader, IndexOrder.SPOC).contexts(mContexts).iterator();

		return Iterators.transform(aQuads, new Function<Quad, Statement>() {
			@Override
			public Statement apply(final Quad theQuad) {
				final Value aSubj = aMappings.getValue(theQuad.getX());
				final Value aPred = aMappings.getValue(theQuad.getY());
				final Value aObj = aMappings.getValue(theQuad.getZ());

				// The casts require subject ids to resolve to resources and predicate ids to URIs,
				// or iteration throws ClassCastException.
				return StardogValueFactory.instance().createStatement((Resource) aSubj, (URI) aPred, aObj);
			}
		});
	}
}
