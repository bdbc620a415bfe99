/*
 * Wraps a knowledge base of the reasoner's model and translates its classes, object properties and
 * data properties into this syntax's expressions by name. The constructor does all the work once.
 * Each set is copied into an immutable set, and each taxonomy is transformed with the function of
 * the matching kind, so the getters only return stored results. Later changes to the wrapped
 * knowledge base do not show through the copied sets. The wrapped knowledge base stays reachable,
 * so query engines can work on the reasoner's own model.
 */
package com.clarkparsia.owl.kb.model;

import com.clarkparsia.owl.kb.syntax.expr.ClassExpression;
import com.clarkparsia.owl.kb.syntax.expr.DataPropertyExpression;
import com.clarkparsia.owl.kb.syntax.expr.ObjectPropertyExpression;
import com.clarkparsia.owl.taxonomy.Taxonomy;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

/**
 * <p>A view of a knowledge base of the reasoner's model in the expressions of this syntax: its classes
 * and properties and their taxonomies.</p>
 */
public final class KnowledgeBase {

	/**
	 * Only the name of the reasoner's expression is carried over. Two source expressions with the
	 * same name become equal ClassExpressions, so the copied set keeps just one of them.
	 */
	private static final Function<Expression, ClassExpression> TO_CLASS = new Function<Expression, ClassExpression>() {
		@Override
		public ClassExpression apply(final Expression theTerm) {
			return new ClassExpression(theTerm.getName());
		}
	};

	/**
	 * The kind of the result is fixed by the function, not read from the source expression, so
	 * each name in this set becomes an object property here.
	 */
	private static final Function<Expression, ObjectPropertyExpression> TO_OBJECT_PROPERTY = new Function<Expression, ObjectPropertyExpression>() {
		@Override
		public ObjectPropertyExpression apply(final Expression theTerm) {
			return new ObjectPropertyExpression(theTerm.getName());
		}
	};

	private static final Function<Expression, DataPropertyExpression> TO_DATA_PROPERTY = new Function<Expression, DataPropertyExpression>() {
		@Override
		public DataPropertyExpression apply(final Expression theTerm) {
			return new DataPropertyExpression(theTerm.getName());
		}
	};

	private final com.clarkparsia.reasoner.core.kb.KnowledgeBase mKB;

	private final Set<ClassExpression> mClasses;

	private final Set<ObjectPropertyExpression> mObjectProperties;

	private final Set<DataPropertyExpression> mDataProperties;

	private final Taxonomy<ClassExpression> mClassTaxonomy;

	private final Taxonomy<ObjectPropertyExpression> mObjectPropertyTaxonomy;

	private final Taxonomy<DataPropertyExpression> mDataPropertyTaxonomy;

	public KnowledgeBase(final com.clarkparsia.reasoner.core.kb.KnowledgeBase theKB) {
		mKB = theKB;
		// The sets are built eagerly: copying walks every class and property of the wrapped
		// knowledge base once, when this view is created.
		mClasses = ImmutableSet.copyOf(Iterables.transform(theKB.getClasses(), TO_CLASS));
		mObjectProperties = ImmutableSet.copyOf(Iterables.transform(theKB.getObjectProperties(), TO_OBJECT_PROPERTY));
		mDataProperties = ImmutableSet.copyOf(Iterables.transform(theKB.getDataProperties(), TO_DATA_PROPERTY));
		// Each taxonomy is translated with the same function as its set, so its nodes carry the
		// same IRIs as the set's members.
		mClassTaxonomy = theKB.getClassTaxonomy().transform(TO_CLASS);
		mObjectPropertyTaxonomy = theKB.getObjectPropertyTaxonomy().transform(TO_OBJECT_PROPERTY);
		mDataPropertyTaxonomy = theKB.getDataPropertyTaxonomy().transform(TO_DATA_PROPERTY);
	}

	/**
	 * @return the knowledge base of the reasoner's model this one is a view of
	 */
	public com.clarkparsia.reasoner.core.kb.KnowledgeBase getKnowledgeBase() {
		return mKB;
	}

	public Set<ClassExpression> getClasses() {
		return mClasses;
	}

	public Set<ObjectPropertyExpression> getObjectProperties() {
		return mObjectProperties;
	}

	public Set<DataPropertyExpression> getDataProperties() {
		return mDataProperties;
	}

	public Taxonomy<ClassExpression> getClassTaxonomy() {
		return mClassTaxonomy;
	}

	public Taxonomy<ObjectPropertyExpression> getObjectPropertyTaxonomy() {
		return mObjectPropertyTaxonomy;
	}

	public Taxonomy<DataPropertyExpression> getDataPropertyTaxonomy() {
		return mDataPropertyTaxonomy;
	}
}
