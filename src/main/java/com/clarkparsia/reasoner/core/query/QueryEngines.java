package com.clarkparsia.reasoner.core.query;

import com.clarkparsia.reasoner.core.kb.KnowledgeBase;

/**
 * <p>Creates {@link QueryEngine}s.</p>
 */
public final class QueryEngines {

	private QueryEngines() {
	}

	/**
	 * @return an engine answering queries from the knowledge base's told axioms and taxonomies
	 */
	public static QueryEngine create(final KnowledgeBase theKB) {
		return new KnowledgeBaseQueryEngine(theKB);
	}
}
