package com.clarkparsia.owl.kb;

import com.clarkparsia.common.base.Options;
import com.clarkparsia.owl.kb.model.KnowledgeBase;
import com.clarkparsia.reasoner.factory.OWLOntologyFactory;

/**
 * <p>Creates {@link TBox}es.</p>
 */
public final class TBoxFactory {

	private static final TBoxFactory INSTANCE = new TBoxFactory();

	private TBoxFactory() {
	}

	public static TBoxFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param theOptions the options the TBox was read with; a TBox itself has none of its own
	 * @return a new empty TBox
	 */
	public TBox createTBox(final Options theOptions) {
		return new TBox();
	}

	/**
	 * @return the knowledge base of the TBox's axioms, with its class and property taxonomies
	 */
	public KnowledgeBase createKnowledgeBase(final TBox theTBox) {
		return new KnowledgeBase(OWLOntologyFactory.INSTANCE.createKnowledgeBase(theTBox.getAxioms()));
	}
}
