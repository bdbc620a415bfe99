package com.clarkparsia.owl.translation;

import com.clarkparsia.common.base.Options;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.rdf.factory.RdfFactory;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Statement;

/**
 * <p>Creates {@link AxiomExtractor}s.</p>
 */
public final class AxiomExtractors {

	private AxiomExtractors() {
	}

	/**
	 * Creates an extractor for the graphs of the given factory; the factory's view of a graph gives the
	 * statements read.
	 *
	 * @param theFactory the factory of the graphs read
	 * @param theOptions the reader options ({@link com.clarkparsia.owl.model.rdf.ReaderOptions},
	 *                   {@link ExtractorOptions}, {@link com.clarkparsia.owl.model.settings.TermSettings})
	 * @return the extractor
	 */
	public static <G> AxiomExtractor<G> newExtractor(final RdfFactory<G, Statement, ?, ?, ?, ? extends Iterable<Statement>> theFactory,
	                                                 final Options theOptions) {
		return new AxiomExtractor<G>() {
			@Override
			public void extract(final G theGraph, final AxiomHandler theHandler) {
				for (Axiom aAxiom : toAxioms(theGraph)) {
					theHandler.handle(aAxiom);
				}
			}

			@Override
			public Set<Axiom> toAxioms(final G theGraph) {
				Set<Axiom> aAxioms = Sets.newLinkedHashSet();
				new StatementReader(theOptions).read(theFactory.createGraph(theGraph), aAxioms);
				return aAxioms;
			}
		};
	}
}
