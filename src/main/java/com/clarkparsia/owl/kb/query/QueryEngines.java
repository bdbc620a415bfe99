package com.clarkparsia.owl.kb.query;

import com.clarkparsia.owl.kb.model.KnowledgeBase;
import com.clarkparsia.reasoner.core.query.Binding;

/**
 * <p>Creates {@link QueryEngine}s.</p>
 */
public final class QueryEngines {

	private QueryEngines() {
	}

	/**
	 * @return an engine answering from the knowledge base's told axioms and taxonomies
	 */
	public static QueryEngine create(final KnowledgeBase theKB) {
		final com.clarkparsia.reasoner.core.query.QueryEngine aEngine = com.clarkparsia.reasoner.core.query.QueryEngines.create(theKB.getKnowledgeBase());

		return new QueryEngine() {
			@Override
			public Iterable<Binding> execute(final AxiomQuery theQuery) {
				return aEngine.execute(theQuery.getQuery());
			}
		};
	}
}
