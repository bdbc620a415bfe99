package com.clarkparsia.reasoner.core.query;

import com.clarkparsia.owl.taxonomy.Taxonomy;
import com.clarkparsia.owl.taxonomy.TaxonomyNode;
import com.clarkparsia.reasoner.core.kb.KnowledgeBase;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.axiom.AxiomType;
import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyExpression;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>Answers queries over a {@link KnowledgeBase} from its told axioms closed under its taxonomies:</p>
 * <ul>
 * <li>sub, strict sub, direct sub and equivalence from the taxonomy of the arguments' kind;</li>
 * <li>disjointness from the told disjoint pairs and everything below them, and the bottom;</li>
 * <li>inverses from the told inverse pairs and their equivalents, a symmetric property being its own;</li>
 * <li>domains and ranges told for the property or one of its supers, and the classes above them;</li>
 * <li>functional, inverse functional, asymmetric and irreflexive for the told properties and those below
 * them, reflexive for those above, symmetric and transitive for their equivalents;</li>
 * <li>types and property values from the told assertions, with the classes and properties above
 * them and inverse properties.</li>
 * </ul>
 * <p>The atoms of a query are joined in order.</p>
 */
final class KnowledgeBaseQueryEngine implements QueryEngine {

	private final KnowledgeBase mKB;

	/**
	 * The property values entailed by the told ones, computed on first use
	 */
	private List<List<Expression>> mValues;

	KnowledgeBaseQueryEngine(final KnowledgeBase theKB) {
		mKB = theKB;
	}

	@Override
	public Iterable<Binding> execute(final Query theQuery) {
		List<Binding> aBindings = Collections.singletonList(Binding.EMPTY);

		for (Axiom aAtom : theQuery.getAtoms()) {
			final List<Binding> aNext = Lists.newArrayList();

			for (Binding aBinding : aBindings) {
				final List<Expression> aArgs = Lists.newArrayList();
				for (Expression aArg : aAtom.getArguments()) {
					aArgs.add(aBinding.apply(aArg));
				}

				for (List<Expression> aTuple : answers(aAtom, aArgs)) {
					Binding aAnswer = aBinding;
					for (int i = 0; i < aTuple.size() && aAnswer != null; i++) {
						final Expression aArg = aAtom.getArgument(i);
						if (aArgs.get(i) == null) {
							final Expression aBound = aAnswer.apply(aArg);
							// a variable that occurs twice in the atom must get one value
							aAnswer = aBound == null ? aAnswer.with(aArg, aTuple.get(i)) : aBound.equals(aTuple.get(i)) ? aAnswer : null;
						}
					}
					if (aAnswer != null) {
						aNext.add(aAnswer);
					}
				}
			}

			aBindings = aNext;
		}

		return aBindings;
	}

	/**
	 * @param theAtom the atom
	 * @param theArgs its arguments, null for an unbound variable
	 * @return the entailed tuples of the atom's kind that agree with the bound arguments
	 */
	private Iterable<List<Expression>> answers(final Axiom theAtom, final List<Expression> theArgs) {
		final Expression aFirst = theAtom.getArgument(0);
		final Taxonomy<Expression> aTaxonomy = taxonomy(aFirst);

		switch (theAtom.getType()) {
			case SUB_OF:
			case STRICT_SUB_OF:
			case DIRECT_SUB_OF:
			case EQUIVALENT:
				return pairs(new Hierarchy(aTaxonomy, theAtom.getType()), theArgs);
			case DISJOINT:
				return pairs(new Disjoint(aTaxonomy), theArgs);
			case INVERSE:
				return pairs(new Inverse(), theArgs);
			case DOMAIN:
			case RANGE:
				return pairs(new DomainRange(aTaxonomy, theAtom.getType(), aFirst instanceof ObjectPropertyExpression || theAtom.getType() == AxiomType.DOMAIN), theArgs);
			case TYPE:
			case DIRECT_TYPE:
				return pairs(new Type(theAtom.getType() == AxiomType.DIRECT_TYPE), theArgs);
			case FUNCTIONAL:
			case INVERSE_FUNCTIONAL:
			case ASYMMETRIC:
			case IRREFLEXIVE:
			case REFLEXIVE:
			case SYMMETRIC:
			case TRANSITIVE:
				return singles(characteristic(theAtom.getType(), aTaxonomy), theArgs.get(0));
			case PROPERTY_VALUE:
				return triples(theArgs);
			default:
				return Collections.emptyList();
		}
	}

	/**
	 * @return the taxonomy of the kind of the term: classes, object properties or data properties
	 */
	private Taxonomy<Expression> taxonomy(final Expression theTerm) {
		return theTerm instanceof ObjectPropertyExpression
		       ? mKB.getObjectPropertyTaxonomy()
		       : theTerm instanceof DataPropertyExpression ? mKB.getDataPropertyTaxonomy() : mKB.getClassTaxonomy();
	}

	private static Set<Expression> equivalents(final Taxonomy<Expression> theTaxonomy, final Expression theTerm) {
		final TaxonomyNode<Expression> aNode = theTaxonomy.getNode(theTerm);
		return aNode == null ? Collections.<Expression>emptySet() : aNode.getMembers();
	}

	/**
	 * @return the term's equivalents and everything above it
	 */
	private static Set<Expression> up(final Taxonomy<Expression> theTaxonomy, final Expression theTerm) {
		final Set<Expression> aResult = Sets.newLinkedHashSet(equivalents(theTaxonomy, theTerm));
		aResult.addAll(Taxonomy.members(theTaxonomy.getAncestors(theTerm)));
		return aResult;
	}

	/**
	 * @return the term's equivalents and everything below it
	 */
	private static Set<Expression> down(final Taxonomy<Expression> theTaxonomy, final Expression theTerm) {
		final Set<Expression> aResult = Sets.newLinkedHashSet(equivalents(theTaxonomy, theTerm));
		aResult.addAll(Taxonomy.members(theTaxonomy.getDescendants(theTerm)));
		return aResult;
	}

	/**
	 * @return the told axioms of the kind whose first argument is of the same kind as the term
	 */
	private List<Axiom> told(final AxiomType theType, final Taxonomy<Expression> theTaxonomy) {
		final List<Axiom> aResult = Lists.newArrayList();
		for (Axiom aAxiom : mKB.getAxioms(theType)) {
			if (taxonomy(aAxiom.getArgument(0)) == theTaxonomy) {
				aResult.add(aAxiom);
			}
		}
		return aResult;
	}

	/**
	 * @return the properties that have the characteristic
	 */
	private Set<Expression> characteristic(final AxiomType theType, final Taxonomy<Expression> theTaxonomy) {
		final Set<Expression> aResult = Sets.newLinkedHashSet();

		for (Axiom aAxiom : told(theType, theTaxonomy)) {
			final Expression aProp = aAxiom.getArgument(0);
			switch (theType) {
				case REFLEXIVE:
					// a property above a reflexive one is reflexive
					aResult.addAll(up(theTaxonomy, aProp));
					break;
				case SYMMETRIC:
				case TRANSITIVE:
					aResult.addAll(equivalents(theTaxonomy, aProp));
					break;
				default:
					// a property below a functional, inverse functional, asymmetric or irreflexive one is so too
					aResult.addAll(down(theTaxonomy, aProp));
			}
		}

		if (theType == AxiomType.SYMMETRIC) {
			for (Axiom aAxiom : told(AxiomType.INVERSE, theTaxonomy)) {
				if (equivalents(theTaxonomy, aAxiom.getArgument(0)).contains(aAxiom.getArgument(1))) {
					aResult.addAll(equivalents(theTaxonomy, aAxiom.getArgument(0)));
				}
			}
		}

		return aResult;
	}

	private static Iterable<List<Expression>> singles(final Set<Expression> theSatisfying, final Expression theArg) {
		final List<List<Expression>> aResult = Lists.newArrayList();
		for (Expression aTerm : theArg == null ? theSatisfying : Collections.singleton(theArg)) {
			if (theSatisfying.contains(aTerm)) {
				aResult.add(ImmutableList.of(aTerm));
			}
		}
		return aResult;
	}

	private static Iterable<List<Expression>> pairs(final Relation theRelation, final List<Expression> theArgs) {
		final List<List<Expression>> aResult = Lists.newArrayList();
		final Expression aFirst = theArgs.get(0);
		final Expression aSecond = theArgs.get(1);

		if (aFirst != null) {
			for (Expression aValue : theRelation.forward(aFirst)) {
				if (aSecond == null || aSecond.equals(aValue)) {
					aResult.add(ImmutableList.of(aFirst, aValue));
				}
			}
		}
		else if (aSecond != null) {
			for (Expression aValue : theRelation.backward(aSecond)) {
				aResult.add(ImmutableList.of(aValue, aSecond));
			}
		}
		else {
			for (Expression aSubject : theRelation.domain()) {
				for (Expression aValue : theRelation.forward(aSubject)) {
					aResult.add(ImmutableList.of(aSubject, aValue));
				}
			}
		}

		return aResult;
	}

	private Iterable<List<Expression>> triples(final List<Expression> theArgs) {
		if (mValues == null) {
			mValues = propertyValues();
		}

		final List<List<Expression>> aResult = Lists.newArrayList();
		for (List<Expression> aTriple : mValues) {
			boolean aMatch = true;
			for (int i = 0; i < 3; i++) {
				aMatch &= theArgs.get(i) == null || theArgs.get(i).equals(aTriple.get(i));
			}
			if (aMatch) {
				aResult.add(aTriple);
			}
		}
		return aResult;
	}

	/**
	 * The told property values with the properties above them, and the inverse object property values.
	 */
	private List<List<Expression>> propertyValues() {
		final Set<List<Expression>> aResult = Sets.newLinkedHashSet();
		final Inverse aInverse = new Inverse();

		for (Axiom aAxiom : mKB.getAxioms(AxiomType.PROPERTY_VALUE)) {
			final Expression aSubj = aAxiom.getArgument(0);
			final Expression aObj = aAxiom.getArgument(2);
			final boolean aObjectProperty = aAxiom.getArgument(1) instanceof ObjectPropertyExpression;

			for (Expression aProp : up(taxonomy(aAxiom.getArgument(1)), aAxiom.getArgument(1))) {
				aResult.add(ImmutableList.of(aSubj, aProp, aObj));
				if (aObjectProperty) {
					for (Expression aInv : aInverse.forward(aProp)) {
						aResult.add(ImmutableList.of(aObj, aInv, aSubj));
					}
				}
			}
		}

		return Lists.newArrayList(aResult);
	}

	/**
	 * <p>A binary relation between terms of a taxonomy.</p>
	 */
	private abstract static class Relation {

		protected final Taxonomy<Expression> mTaxonomy;

		Relation(final Taxonomy<Expression> theTaxonomy) {
			mTaxonomy = theTaxonomy;
		}

		/**
		 * @return the terms the given one is related to
		 */
		abstract Set<Expression> forward(Expression theTerm);

		/**
		 * @return the terms that can be related to something: those of the taxonomy
		 */
		Set<Expression> domain() {
			return mTaxonomy.getElements();
		}

		/**
		 * @return the terms related to the given one
		 */
		Set<Expression> backward(final Expression theTerm) {
			final Set<Expression> aResult = Sets.newLinkedHashSet();
			for (Expression aSubject : domain()) {
				if (forward(aSubject).contains(theTerm)) {
					aResult.add(aSubject);
				}
			}
			return aResult;
		}
	}

	/**
	 * <p>Sub, strict sub, direct sub or equivalence in a taxonomy.</p>
	 */
	private static final class Hierarchy extends Relation {

		private final AxiomType mType;

		Hierarchy(final Taxonomy<Expression> theTaxonomy, final AxiomType theType) {
			super(theTaxonomy);
			mType = theType;
		}

		@Override
		Set<Expression> forward(final Expression theTerm) {
			return related(theTerm, true);
		}

		@Override
		Set<Expression> backward(final Expression theTerm) {
			return related(theTerm, false);
		}

		/**
		 * The terms above (theUp) or below the given one in the taxonomy, by the type of this hierarchy.
		 */
		private Set<Expression> related(final Expression theTerm, final boolean theUp) {
			final TaxonomyNode<Expression> aNode = mTaxonomy.getNode(theTerm);
			if (aNode == null) {
				return Collections.emptySet();
			}
			switch (mType) {
				case SUB_OF:
					return theUp ? up(mTaxonomy, theTerm) : down(mTaxonomy, theTerm);
				case STRICT_SUB_OF:
					return Taxonomy.members(theUp ? mTaxonomy.getAncestors(theTerm) : mTaxonomy.getDescendants(theTerm));
				case DIRECT_SUB_OF:
					return Taxonomy.members(theUp ? aNode.getSupers() : aNode.getSubs());
				default:
					return aNode.getMembers();
			}
		}
	}

	/**
	 * <p>Disjointness: the terms below a told disjoint pair, and the bottom with everything.</p>
	 */
	private final class Disjoint extends Relation {

		Disjoint(final Taxonomy<Expression> theTaxonomy) {
			super(theTaxonomy);
		}

		@Override
		Set<Expression> forward(final Expression theTerm) {
			final TaxonomyNode<Expression> aNode = mTaxonomy.getNode(theTerm);
			if (aNode == null) {
				return Collections.emptySet();
			}
			if (aNode == mTaxonomy.getBottom()) {
				return mTaxonomy.getElements();
			}

			final Set<Expression> aResult = Sets.newLinkedHashSet(mTaxonomy.getBottom().getMembers());
			final Set<Expression> aUp = up(mTaxonomy, theTerm);
			for (Axiom aAxiom : told(AxiomType.DISJOINT, mTaxonomy)) {
				if (aUp.contains(aAxiom.getArgument(0))) {
					aResult.addAll(down(mTaxonomy, aAxiom.getArgument(1)));
				}
				if (aUp.contains(aAxiom.getArgument(1))) {
					aResult.addAll(down(mTaxonomy, aAxiom.getArgument(0)));
				}
			}
			return aResult;
		}

		@Override
		Set<Expression> backward(final Expression theTerm) {
			return forward(theTerm);
		}
	}

	/**
	 * <p>Inverse object properties: the told pairs with their equivalents, and a symmetric property with
	 * itself.</p>
	 */
	private final class Inverse extends Relation {

		private final Multimap<Expression, Expression> mTold = LinkedHashMultimap.create();

		private final Set<Expression> mSymmetric;

		Inverse() {
			super(mKB.getObjectPropertyTaxonomy());
			mSymmetric = characteristic(AxiomType.SYMMETRIC, mTaxonomy);
			for (Axiom aAxiom : told(AxiomType.INVERSE, mTaxonomy)) {
				mTold.put(aAxiom.getArgument(0), aAxiom.getArgument(1));
				mTold.put(aAxiom.getArgument(1), aAxiom.getArgument(0));
			}
		}

		@Override
		Set<Expression> forward(final Expression theTerm) {
			final Set<Expression> aResult = Sets.newLinkedHashSet();
			for (Expression aEquivalent : equivalents(mTaxonomy, theTerm)) {
				for (Expression aInverse : mTold.get(aEquivalent)) {
					aResult.addAll(equivalents(mTaxonomy, aInverse));
				}
			}
			if (mSymmetric.contains(theTerm)) {
				aResult.addAll(equivalents(mTaxonomy, theTerm));
			}
			return aResult;
		}

		@Override
		Set<Expression> backward(final Expression theTerm) {
			return forward(theTerm);
		}
	}

	/**
	 * <p>Domains or ranges: those told for the property or a property above it, with the classes above
	 * them; every class property has owl:Thing as domain, and every object property as range.</p>
	 */
	private final class DomainRange extends Relation {

		private final List<Axiom> mTold;

		/**
		 * Whether the values are classes (domains, object property ranges) rather than datatypes
		 */
		private final boolean mClasses;

		DomainRange(final Taxonomy<Expression> theTaxonomy, final AxiomType theType, final boolean theClasses) {
			super(theTaxonomy);
			mTold = told(theType, theTaxonomy);
			mClasses = theClasses;
		}

		@Override
		Set<Expression> forward(final Expression theTerm) {
			if (mTaxonomy.getNode(theTerm) == null) {
				return Collections.emptySet();
			}

			final Taxonomy<Expression> aClasses = mKB.getClassTaxonomy();
			final Set<Expression> aResult = Sets.newLinkedHashSet();
			if (mClasses) {
				aResult.addAll(aClasses.getTop().getMembers());
			}

			final Set<Expression> aUp = up(mTaxonomy, theTerm);
			for (Axiom aAxiom : mTold) {
				if (aUp.contains(aAxiom.getArgument(0))) {
					if (mClasses) {
						aResult.addAll(up(aClasses, aAxiom.getArgument(1)));
					}
					else {
						aResult.add(aAxiom.getArgument(1));
					}
				}
			}
			return aResult;
		}
	}

	/**
	 * <p>Types, or direct types, of the individuals with told types.</p>
	 */
	private final class Type extends Relation {

		private final Multimap<Expression, Expression> mTold = LinkedHashMultimap.create();

		private final boolean mDirect;

		Type(final boolean theDirect) {
			super(mKB.getClassTaxonomy());
			mDirect = theDirect;
			for (Axiom aAxiom : mKB.getAxioms(AxiomType.TYPE)) {
				mTold.put(aAxiom.getArgument(0), aAxiom.getArgument(1));
			}
		}

		@Override
		Set<Expression> forward(final Expression theTerm) {
			if (mDirect) {
				// the most specific: the told types not strictly above another told type
				final Set<TaxonomyNode<Expression>> aNodes = Sets.newLinkedHashSet();
				for (Expression aClass : mTold.get(theTerm)) {
					if (mTaxonomy.getNode(aClass) != null) {
						aNodes.add(mTaxonomy.getNode(aClass));
					}
				}
				for (Expression aClass : mTold.get(theTerm)) {
					aNodes.removeAll(mTaxonomy.getAncestors(aClass));
				}
				return Taxonomy.members(aNodes);
			}

			final Set<Expression> aResult = Sets.newLinkedHashSet();
			for (Expression aClass : mTold.get(theTerm)) {
				aResult.addAll(up(mTaxonomy, aClass));
			}
			return aResult;
		}

		@Override
		Set<Expression> domain() {
			return mTold.keySet();
		}
	}
}
