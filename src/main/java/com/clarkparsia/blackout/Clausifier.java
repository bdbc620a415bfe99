/*
 * Turns a sequence of axioms into one ordered set of Horn clauses, working on a single axiom at a
 * time. Class inclusions go through inclusion, where body splits the sub class into alternative
 * lists of body atoms and heads adds one or more clauses for each alternative. Property axioms
 * build their clauses directly. Each clause starts its variable numbering from zero through
 * startClause and freshVariable, so these two must be called in that order before any atoms are
 * made. Every clause passes through add, which drops tautologies.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.DataPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.DisjointClasses;
import com.clarkparsia.owl.model.core.axioms.EquivalentClasses;
import com.clarkparsia.owl.model.core.axioms.InverseObjectProperties;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyRange;
import com.clarkparsia.owl.model.core.axioms.SubClassOf;
import com.clarkparsia.owl.model.core.axioms.SubDataPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SubObjectPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SymmetricObjectProperty;
import com.clarkparsia.owl.model.core.axioms.TransitiveObjectProperty;
import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.DataHasValue;
import com.clarkparsia.owl.model.core.terms.DataSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.ObjectAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectHasValue;
import com.clarkparsia.owl.model.core.terms.ObjectIntersectionOf;
import com.clarkparsia.owl.model.core.terms.ObjectMinCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectUnionOf;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>Turns OWL axioms into Horn clauses. A class expression on the left of an inclusion becomes
 * body atoms (a union gives one clause per operand), one on the right becomes head atoms, with
 * Skolem function terms for the individuals an existential implies. The parts of an axiom that
 * have no Horn form (a union on the right, cardinalities above one, enumerations) are left out.
 * Each clause keeps the axiom it was made from.</p>
 */
public final class Clausifier {

	/**
	 * Clauses in insertion order; a clause equal to one already held is not added a second time.
	 */
	private final Set<Clause> mClauses = Sets.newLinkedHashSet();

	/**
	 * The next free variable number of the clause being built.
	 */
	private int mVarCounter;

	/**
	 * Instances exist only inside the static clausify, so the clause set and variable counter are
	 * never shared between calls.
	 */
	private Clausifier() {
	}

	/**
	 * Clausifies the axioms. The result carries no knowledge base.
	 */
	public static ClausificationResult clausify(final Iterable<? extends Axiom> theAxioms) {
		// A new instance per call, so each call starts with no clauses and a zero counter.
		final Clausifier aClausifier = new Clausifier();
		for (Axiom aAxiom : theAxioms) {
			aClausifier.clausify(aAxiom);
		}
		// ClausificationResult copies the set into an immutable one, so this instance is no longer
		// needed.
		return new ClausificationResult(null, aClausifier.mClauses);
	}

	private void clausify(final Axiom theAxiom) {
		if (theAxiom instanceof SubClassOf) {
			inclusion(theAxiom, ((SubClassOf) theAxiom).getSubClass(), ((SubClassOf) theAxiom).getSuperClass());
		}
		else if (theAxiom instanceof EquivalentClasses) {
			// Every ordered pair of distinct list positions becomes an inclusion, so three
			// equivalent classes give six inclusions.
			final List<ClassExpression> aClasses = Lists.newArrayList(((EquivalentClasses) theAxiom).getClasses());
			for (ClassExpression aFirst : aClasses) {
				for (ClassExpression aSecond : aClasses) {
					if (aFirst != aSecond) {
						inclusion(theAxiom, aFirst, aSecond);
					}
				}
			}
		}
		else if (theAxiom instanceof DisjointClasses) {
			final List<ClassExpression> aClasses = Lists.newArrayList(((DisjointClasses) theAxiom).getClasses());
			// Each unordered pair is taken once, so three disjoint classes give three inclusions
			// of a two-operand intersection into Nothing. If both classes are equal, the hash set
			// holds a single operand.
			for (int i = 0; i < aClasses.size(); i++) {
				for (int j = i + 1; j < aClasses.size(); j++) {
					inclusion(theAxiom, new ObjectIntersectionOf(Sets.newHashSet(aClasses.get(i), aClasses.get(j))), nothing());
				}
			}
		}
		else if (theAxiom instanceof ObjectPropertyDomain) {
			final ObjectPropertyDomain aAxiom = (ObjectPropertyDomain) theAxiom;
			// The counter is reset before the variables are made, so x is variable 0 and y is
			// variable 1.
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			heads(theAxiom, aAxiom.getDomain(), x, Collections.<Term>singletonList(TermFactory.objectPropertyAtom(aAxiom.getProperty(), x, y)));
		}
		else if (theAxiom instanceof ObjectPropertyRange) {
			final ObjectPropertyRange aAxiom = (ObjectPropertyRange) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			// The range class is asserted of y, the second argument of the property atom.
			heads(theAxiom, aAxiom.getRange(), y, Collections.<Term>singletonList(TermFactory.objectPropertyAtom(aAxiom.getProperty(), x, y)));
		}
		else if (theAxiom instanceof DataPropertyDomain) {
			final DataPropertyDomain aAxiom = (DataPropertyDomain) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			heads(theAxiom, aAxiom.getDomain(), x, Collections.<Term>singletonList(TermFactory.dataPropertyAtom(aAxiom.getProperty(), x, y)));
		}
		else if (theAxiom instanceof SubObjectPropertyOf) {
			final SubObjectPropertyOf aAxiom = (SubObjectPropertyOf) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			// add takes the head first, so the super property is the head and the sub property is
			// the single body atom.
			add(theAxiom, TermFactory.objectPropertyAtom(aAxiom.getSuperProperty(), x, y), TermFactory.objectPropertyAtom(aAxiom.getSubProperty(), x, y));
		}
		else if (theAxiom instanceof SubDataPropertyOf) {
			final SubDataPropertyOf aAxiom = (SubDataPropertyOf) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			add(theAxiom, TermFactory.dataPropertyAtom(aAxiom.getSuperProperty(), x, y), TermFactory.dataPropertyAtom(aAxiom.getSubProperty(), x, y));
		}
		else if (theAxiom instanceof InverseObjectProperties) {
			final InverseObjectProperties aAxiom = (InverseObjectProperties) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			// One clause per direction: first(x, y) implies second(y, x), and second(x, y) implies
			// first(y, x).
			add(theAxiom, TermFactory.objectPropertyAtom(aAxiom.getSecond(), y, x), TermFactory.objectPropertyAtom(aAxiom.getFirst(), x, y));
			add(theAxiom, TermFactory.objectPropertyAtom(aAxiom.getFirst(), y, x), TermFactory.objectPropertyAtom(aAxiom.getSecond(), x, y));
		}
		else if (theAxiom instanceof SymmetricObjectProperty) {
			final SymmetricObjectProperty aAxiom = (SymmetricObjectProperty) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable();
			add(theAxiom, TermFactory.objectPropertyAtom(aAxiom.getProperty(), y, x), TermFactory.objectPropertyAtom(aAxiom.getProperty(), x, y));
		}
		else if (theAxiom instanceof TransitiveObjectProperty) {
			final TransitiveObjectProperty aAxiom = (TransitiveObjectProperty) theAxiom;
			startClause();
			final Term x = freshVariable(), y = freshVariable(), z = freshVariable();
			// p(x, y) and p(y, z) imply p(x, z), with x, y and z numbered 0, 1 and 2.
			add(theAxiom, TermFactory.objectPropertyAtom(aAxiom.getProperty(), x, z),
			    TermFactory.objectPropertyAtom(aAxiom.getProperty(), x, y), TermFactory.objectPropertyAtom(aAxiom.getProperty(), y, z));
		}
		// declarations, assertions, and the characteristics that need equality have no clauses
	}

	/**
	 * Clauses for theSub being included in theSuper: one set of heads per alternative of the body.
	 */
	private void inclusion(final Axiom theAxiom, final ClassExpression theSub, final ClassExpression theSuper) {
		// x is variable 0. Variables made later, by body for existentials or by heads for
		// universals, continue from 1 within this same clause.
		startClause();
		final Term x = freshVariable();
		final List<List<Term>> aBodies = body(theSub, x);
		// A sub class with no Horn form yields no clause at all for this inclusion.
		if (aBodies == null) {
			return;
		}
		for (List<Term> aBody : aBodies) {
			heads(theAxiom, theSuper, x, aBody);
		}
	}

	/**
	 * The alternatives of body atoms that make theClass hold for theArg, or null when the
	 * expression has no Horn form as a body.
	 */
	private List<List<Term>> body(final ClassExpression theClass, final Term theArg) {
		if (theClass instanceof NamedClass) {
			if (isThing(theClass)) {
				// Thing needs no atom, so it gives one empty alternative.
				return Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList());
			}
			return Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList(TermFactory.classAtom(theClass, theArg)));
		}
		else if (theClass instanceof ObjectIntersectionOf) {
			// Starts from a single empty alternative so that the first operand's alternatives pass
			// through the product unchanged. For example, (A or B) and C gives [[A(x)], [B(x)]]
			// times [[C(x)]], which is [[A(x), C(x)], [B(x), C(x)]]. An intersection with no
			// operands yields one empty body.
			List<List<Term>> aResult = Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList());
			for (ClassExpression aOperand : ((ObjectIntersectionOf) theClass).getOperands()) {
				final List<List<Term>> aOperandBodies = body(aOperand, theArg);
				if (aOperandBodies == null) {
					// One operand without a Horn form discards the whole expression.
					return null;
				}
				final List<List<Term>> aProduct = Lists.newArrayList();
				for (List<Term> aLeft : aResult) {
					for (List<Term> aRight : aOperandBodies) {
						final List<Term> aBody = Lists.newArrayList(aLeft);
						aBody.addAll(aRight);
						aProduct.add(aBody);
					}
				}
				aResult = aProduct;
			}
			return aResult;
		}
		else if (theClass instanceof ObjectUnionOf) {
			// Alternatives are concatenated: A or B gives [[A(x)], [B(x)]]. A union with no
			// operands gives no alternatives, so the inclusion adds no clause.
			final List<List<Term>> aResult = Lists.newArrayList();
			for (ClassExpression aOperand : ((ObjectUnionOf) theClass).getOperands()) {
				final List<List<Term>> aOperandBodies = body(aOperand, theArg);
				if (aOperandBodies == null) {
					return null;
				}
				aResult.addAll(aOperandBodies);
			}
			return aResult;
		}
		else if (theClass instanceof ObjectSomeValuesFrom || theClass instanceof ObjectMinCardinality && ((ObjectMinCardinality) theClass).getCardinality() == 1) {
			final Object aProperty = theClass instanceof ObjectSomeValuesFrom
			                         ? ((ObjectSomeValuesFrom) theClass).getProperty()
			                         : ((ObjectMinCardinality) theClass).getProperty();
			final ClassExpression aFiller = theClass instanceof ObjectSomeValuesFrom
			                                ? ((ObjectSomeValuesFrom) theClass).getFiller()
			                                : ((ObjectMinCardinality) theClass).getFiller();
			final Term y = freshVariable();
			final List<List<Term>> aFillerBodies = body(aFiller, y);
			if (aFillerBodies == null) {
				return null;
			}
			for (List<Term> aBody : aFillerBodies) {
				// The filler's lists are modified in place. This is possible because every branch
				// of body returns newly built lists. The property atom is placed first in each
				// alternative.
				aBody.add(0, TermFactory.objectPropertyAtom(aProperty, theArg, y));
			}
			return aFillerBodies;
		}
		else if (theClass instanceof ObjectHasValue) {
			final ObjectHasValue aValue = (ObjectHasValue) theClass;
			return Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList(
				TermFactory.objectPropertyAtom(aValue.getProperty(), theArg, TermFactory.constant(aValue.getValue()))));
		}
		else if (theClass instanceof DataSomeValuesFrom) {
			// The data value is a fresh variable, since any value satisfies the existential.
			return Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList(
				TermFactory.dataPropertyAtom(((DataSomeValuesFrom) theClass).getProperty(), theArg, freshVariable())));
		}
		else if (theClass instanceof DataHasValue) {
			final DataHasValue aValue = (DataHasValue) theClass;
			return Lists.<List<Term>>newArrayList(Lists.<Term>newArrayList(
				TermFactory.dataPropertyAtom(aValue.getProperty(), theArg, TermFactory.constant(aValue.getValue()))));
		}
		// Any other expression, including a universal on the left, has no body form.
		return null;
	}

	/**
	 * Adds the clauses whose heads make theClass hold for theArg whenever theBody holds. Parts
	 * without a Horn form as a head add nothing.
	 */
	private void heads(final Axiom theAxiom, final ClassExpression theClass, final Term theArg, final List<Term> theBody) {
		if (theClass instanceof NamedClass) {
			// Thing as a head would hold for everything, so no clause is added for it.
			if (!isThing(theClass)) {
				add(theAxiom, TermFactory.classAtom(theClass, theArg), theBody);
			}
		}
		else if (theClass instanceof ObjectIntersectionOf) {
			for (ClassExpression aOperand : ((ObjectIntersectionOf) theClass).getOperands()) {
				// Each operand gets its own clauses over the same body.
				heads(theAxiom, aOperand, theArg, theBody);
			}
		}
		else if (theClass instanceof ObjectSomeValuesFrom || theClass instanceof ObjectMinCardinality && ((ObjectMinCardinality) theClass).getCardinality() == 1) {
			final Object aProperty = theClass instanceof ObjectSomeValuesFrom
			                         ? ((ObjectSomeValuesFrom) theClass).getProperty()
			                         : ((ObjectMinCardinality) theClass).getProperty();
			final ClassExpression aFiller = theClass instanceof ObjectSomeValuesFrom
			                                ? ((ObjectSomeValuesFrom) theClass).getFiller()
			                                : ((ObjectMinCardinality) theClass).getFiller();
			// The existential's individual is a function term over theArg with a newly fetched
			// name. The filler's heads then use this term as their argument, so nested
			// existentials nest function terms.
			final Term aSkolem = TermFactory.function(ClausificationUtilities.getNewAuxiliaryFunctionalTermName(), theArg);
			add(theAxiom, TermFactory.objectPropertyAtom(aProperty, theArg, aSkolem), theBody);
			heads(theAxiom, aFiller, aSkolem, theBody);
		}
		else if (theClass instanceof ObjectAllValuesFrom) {
			final ObjectAllValuesFrom aAll = (ObjectAllValuesFrom) theClass;
			final Term y = freshVariable();
			// The body is copied so that the caller's list, which sibling operands of an
			// intersection share, stays unchanged.
			final List<Term> aBody = Lists.newArrayList(theBody);
			// The universal becomes the condition property(theArg, y), and the filler is asserted
			// of y.
			aBody.add(TermFactory.objectPropertyAtom(aAll.getProperty(), theArg, y));
			heads(theAxiom, aAll.getFiller(), y, aBody);
		}
		else if (theClass instanceof ObjectHasValue) {
			final ObjectHasValue aValue = (ObjectHasValue) theClass;
			add(theAxiom, TermFactory.objectPropertyAtom(aValue.getProperty(), theArg, TermFactory.constant(aValue.getValue())), theBody);
		}
		else if (theClass instanceof DataHasValue) {
			final DataHasValue aValue = (DataHasValue) theClass;
			add(theAxiom, TermFactory.dataPropertyAtom(aValue.getProperty(), theArg, TermFactory.constant(aValue.getValue())), theBody);
		}
		else if (theClass instanceof DataSomeValuesFrom) {
			// Only the property atom is added; the data filler adds no head.
			final Term aSkolem = TermFactory.function(ClausificationUtilities.getNewAuxiliaryFunctionalTermName(), theArg);
			add(theAxiom, TermFactory.dataPropertyAtom(((DataSomeValuesFrom) theClass).getProperty(), theArg, aSkolem), theBody);
		}
	}

	private void add(final Axiom theAxiom, final Term theHead, final Term... theBody) {
		add(theAxiom, theHead, Arrays.asList(theBody));
	}

	private void add(final Axiom theAxiom, final Term theHead, final List<Term> theBody) {
		// The axiom is recorded as the original of the clause, so ClauseBuilder builds an
		// ObjectClause that keeps it.
		final Clause aClause = ClauseBuilder.newClause().original(theAxiom).head(theHead).body(theBody).buildClause();
		// A clause whose head is among its body atoms is dropped; for example, A included in A
		// gives A(x) implies A(x).
		if (!aClause.isTautology()) {
			mClauses.add(aClause);
		}
	}

	private void startClause() {
		// Variable numbers restart for each axiom's clauses, so different clauses reuse the same
		// variable numbers.
		mVarCounter = 0;
	}

	private Term freshVariable() {
		return TermFactory.variable(mVarCounter++);
	}

	private static boolean isThing(final ClassExpression theClass) {
		// Thing is recognised by comparing the class URI with the OWL Thing IRI string.
		return theClass instanceof NamedClass && ((NamedClass) theClass).getUri().equals(OWL2.THING.stringValue());
	}

	private static ClassExpression nothing() {
		// A new named class for Nothing, used as the head of disjointness inclusions.
		return new NamedClass(OWL2.NOTHING.stringValue());
	}
}
