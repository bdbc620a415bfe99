package com.clarkparsia.pellet.api.kb;

/**
 * <p>A knowledge base: the axioms a reasoner answers from. The reasoner behind it is not part of this
 * program's sources.</p>
 */
public interface KnowledgeBase {
}
