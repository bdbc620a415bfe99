/*
 * Compiles a constraint axiom into a query formula whose matches are the axiom's counter-examples.
 * Each axiom form is handled by violation. It turns class expressions into formulas through
 * formula, and notFormula gives their negations. Counting restrictions go through the atLeast
 * overloads, which add fresh variables and Distinct tests. The helpers and, or and not flatten
 * conjunctions and drop double negations as the formula is built. mNext and mNegated are shared by
 * every step of one compile call and reset at its start, and any IllegalArgumentException from an
 * unsupported construct makes compile return null.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.ClassAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.DataPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.DataPropertyRange;
import com.clarkparsia.owl.model.core.axioms.DisjointClasses;
import com.clarkparsia.owl.model.core.axioms.EquivalentClasses;
import com.clarkparsia.owl.model.core.axioms.FunctionalDataProperty;
import com.clarkparsia.owl.model.core.axioms.FunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseFunctionalObjectProperty;
import com.clarkparsia.owl.model.core.axioms.InverseObjectProperties;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyAssertion;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyRange;
import com.clarkparsia.owl.model.core.axioms.SubClassOf;
import com.clarkparsia.owl.model.core.axioms.SubDataPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SubObjectPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SymmetricObjectProperty;
import com.clarkparsia.owl.model.core.axioms.TransitiveObjectProperty;
import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.DataAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.DataExactCardinality;
import com.clarkparsia.owl.model.core.terms.DataHasValue;
import com.clarkparsia.owl.model.core.terms.DataMaxCardinality;
import com.clarkparsia.owl.model.core.terms.DataMinCardinality;
import com.clarkparsia.owl.model.core.terms.DataProperty;
import com.clarkparsia.owl.model.core.terms.DataSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.Datatype;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.IndividualVariable;
import com.clarkparsia.owl.model.core.terms.LiteralVariable;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.ObjectAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectComplementOf;
import com.clarkparsia.owl.model.core.terms.ObjectExactCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectHasValue;
import com.clarkparsia.owl.model.core.terms.ObjectIntersectionOf;
import com.clarkparsia.owl.model.core.terms.ObjectMaxCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectMinCardinality;
import com.clarkparsia.owl.model.core.terms.ObjectOneOf;
import com.clarkparsia.owl.model.core.terms.ObjectProperty;
import com.clarkparsia.owl.model.core.terms.ObjectSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectUnionOf;
import com.clarkparsia.owl.model.core.terms.Variable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDFS;

/**
 * <p>Compiles a constraint axiom into the {@link ViolationQuery} whose answers are the individuals violating it,
 * under the closed world reading of integrity constraints: what the data does not state is false. A class expression
 * <code>C</code> becomes a formula true of the individual <code>?x</code> when the data shows <code>?x</code> to be
 * a <code>C</code>, and an axiom becomes the formula of its counter-examples; e.g. <code>SubClassOf(A, B)</code>
 * becomes <code>?x0 a A . FILTER NOT EXISTS { ?x0 a B }</code>. The violating individual is always <code>?x0</code>.
 * Cardinalities count distinct values (unique names).</p>
 *
 * <p>Not thread safe: the variable counter is shared, so callers synchronize on the compiler.</p>
 */
final class ConstraintCompiler {

	/**
	 * Serves three roles: a filler of owl:Thing adds no test in atLeast, an ObjectAllValuesFrom to
	 * it is trivially true, and bound uses it to bind a variable to any individual.
	 */
	private static final NamedClass THING = new NamedClass(OWL.THING.stringValue());

	/**
	 * The number of the next fresh variable
	 */
	private int mNext;

	/**
	 * The individual bound outside of the negation being compiled: the branches of a union of it need not bind it
	 */
	private IndividualVariable mNegated;

	/**
	 * Compile the axiom
	 *
	 * @param theAxiom the constraint axiom
	 * @return the query of its violations, or null if the axiom, or a class expression in it, is not supported
	 */
	ViolationQuery compile(final Axiom theAxiom) {
		// Fresh variables start at x1 because x0 is the subject. mNegated is reset as well,
		// because a compile that threw inside notFormula never restored it.
		mNext = 1;
		mNegated = null;

		final IndividualVariable aSubject = new IndividualVariable("x0");

		try {
			// Any unsupported axiom or nested class expression throws IllegalArgumentException
			// from inside violation or formula, and the catch below turns that into a null result.
			QueryFormula aBody = violation(theAxiom, aSubject);

			// a violating individual only described by negations (e.g. SubClassOf(ObjectComplementOf(A), B)) is any
			// individual, so it must be bound before the negations are tested
			aBody = bound(aBody, aSubject);

			return new ViolationQuery(theAxiom, aBody);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The variables the formula binds: those of its atoms outside of negations.
	 */
	static Set<Variable> boundVariables(final QueryFormula theFormula) {
		// Insertion order is kept and a variable met in several atoms is listed once.
		final Set<Variable> aVars = Sets.newLinkedHashSet();

		theFormula.accept(new FormulaVisitor() {
			@Override
			protected void defaultVisit(final com.clarkparsia.owl.model.core.Node theNode) {
				// Only class, object property and data property assertions contribute. Any other
				// node reaching defaultVisit adds nothing.
				if (theNode instanceof ClassAssertion) {
					add(((ClassAssertion) theNode).getIndividual());
				}
				else if (theNode instanceof ObjectPropertyAssertion) {
					add(((ObjectPropertyAssertion) theNode).getSubject());
					add(((ObjectPropertyAssertion) theNode).getObject());
				}
				else if (theNode instanceof DataPropertyAssertion) {
					add(((DataPropertyAssertion) theNode).getSubject());
					add(((DataPropertyAssertion) theNode).getValue());
				}
			}

			// Constant individuals and literals are skipped, since only variables can be bound.
			private void add(final Object theTerm) {
				if (theTerm instanceof Variable) {
					aVars.add((Variable) theTerm);
				}
			}

			@Override
			public void visit(final QueryFormula.Negation theFormula) {
				// nothing is bound by a negation
			}
		});

		return aVars;
	}

	private QueryFormula violation(final Axiom theAxiom, final IndividualVariable theX) {
		if (theAxiom instanceof SubClassOf) {
			final SubClassOf aAxiom = (SubClassOf) theAxiom;
			// A counter-example is an instance of the subclass that the data does not show to be
			// an instance of the superclass.
			return and(formula(aAxiom.getSubClass(), theX), notFormula(aAxiom.getSuperClass(), theX));
		}
		else if (theAxiom instanceof EquivalentClasses) {
			final List<ClassExpression> aClasses = Lists.newArrayList(((EquivalentClasses) theAxiom).getClasses());
			final Set<QueryFormula> aCases = Sets.newLinkedHashSet();
			// Every ordered pair of list positions, compared by reference, gives one case, so
			// three classes give six cases. Each case is bound on its own because the branches of
			// a disjunction are evaluated separately.
			for (ClassExpression aSub : aClasses) {
				for (ClassExpression aSup : aClasses) {
					if (aSub != aSup) {
						aCases.add(bound(and(formula(aSub, theX), notFormula(aSup, theX)), theX));
					}
				}
			}
			return or(aCases);
		}
		else if (theAxiom instanceof DisjointClasses) {
			final List<ClassExpression> aClasses = Lists.newArrayList(((DisjointClasses) theAxiom).getClasses());
			final Set<QueryFormula> aCases = Sets.newLinkedHashSet();
			// Only the pairs with i < j are taken, so three classes give three cases, each an
			// individual shown to be in both classes.
			for (int i = 0; i < aClasses.size(); i++) {
				for (int j = i + 1; j < aClasses.size(); j++) {
					aCases.add(bound(and(formula(aClasses.get(i), theX), formula(aClasses.get(j), theX)), theX));
				}
			}
			return or(aCases);
		}
		else if (theAxiom instanceof ObjectPropertyDomain) {
			final ObjectPropertyDomain aAxiom = (ObjectPropertyDomain) theAxiom;
			// The property value is a fresh variable, so x0 violates the domain if it has any
			// value of the property and is not shown to be in the domain.
			return and(atom(aAxiom.getProperty(), theX, individualVar()), notFormula(aAxiom.getDomain(), theX));
		}
		else if (theAxiom instanceof ObjectPropertyRange) {
			final ObjectPropertyRange aAxiom = (ObjectPropertyRange) theAxiom;
			// Here x0 is the object of the property, so the violating individual is the one
			// outside the range.
			return and(atom(aAxiom.getProperty(), individualVar(), theX), notFormula(aAxiom.getRange(), theX));
		}
		else if (theAxiom instanceof DataPropertyDomain) {
			final DataPropertyDomain aAxiom = (DataPropertyDomain) theAxiom;
			return and(atom(aAxiom.getProperty(), theX, literalVar()), notFormula(aAxiom.getDomain(), theX));
		}
		else if (theAxiom instanceof DataPropertyRange) {
			final DataPropertyRange aAxiom = (DataPropertyRange) theAxiom;
			final LiteralVariable aValue = literalVar();
			// With an rdfs:Literal range, filler returns an empty conjunction, and this negates
			// it.
			return and(atom(aAxiom.getProperty(), theX, aValue), not(filler(aAxiom.getRange(), aValue)));
		}
		else if (theAxiom instanceof FunctionalObjectProperty) {
			// With mNext at 1 this yields p(x0, x1), p(x0, x2), Distinct(x1, x2). The owl:Thing
			// filler adds no class test.
			return atLeast(2, ((FunctionalObjectProperty) theAxiom).getProperty(), THING, theX);
		}
		else if (theAxiom instanceof FunctionalDataProperty) {
			// The rdfs:Literal filler compiles to an empty conjunction, which and drops, so only
			// the two property atoms and the Distinct test remain.
			return atLeast(2, ((FunctionalDataProperty) theAxiom).getProperty(), literal(), theX);
		}
		else if (theAxiom instanceof InverseFunctionalObjectProperty) {
			final ObjectProperty aProp = ((InverseFunctionalObjectProperty) theAxiom).getProperty();
			final IndividualVariable aFirst = individualVar();
			final IndividualVariable aSecond = individualVar();
			// x0 is the shared object of two property assertions whose subjects must differ.
			return and(atom(aProp, aFirst, theX), atom(aProp, aSecond, theX),
			           new QueryFormula.Distinct(Lists.<Variable>newArrayList(aFirst, aSecond)));
		}
		else if (theAxiom instanceof SubObjectPropertyOf) {
			final SubObjectPropertyOf aAxiom = (SubObjectPropertyOf) theAxiom;
			final IndividualVariable aObject = individualVar();
			// The same object variable appears in both atoms, so only the exact pair missing from
			// the super property counts.
			return and(atom(aAxiom.getSubProperty(), theX, aObject), not(atom(aAxiom.getSuperProperty(), theX, aObject)));
		}
		else if (theAxiom instanceof SubDataPropertyOf) {
			final SubDataPropertyOf aAxiom = (SubDataPropertyOf) theAxiom;
			final LiteralVariable aValue = literalVar();
			return and(atom(aAxiom.getSubProperty(), theX, aValue), not(atom(aAxiom.getSuperProperty(), theX, aValue)));
		}
		else if (theAxiom instanceof InverseObjectProperties) {
			final InverseObjectProperties aAxiom = (InverseObjectProperties) theAxiom;
			final IndividualVariable aObject = individualVar();
			// One case for each direction. Both cases use x0 as a subject, so neither needs bound.
			return or(Sets.newLinkedHashSet(Lists.newArrayList(
				and(atom(aAxiom.getFirst(), theX, aObject), not(atom(aAxiom.getSecond(), aObject, theX))),
				and(atom(aAxiom.getSecond(), theX, aObject), not(atom(aAxiom.getFirst(), aObject, theX))))));
		}
		else if (theAxiom instanceof SymmetricObjectProperty) {
			final ObjectProperty aProp = ((SymmetricObjectProperty) theAxiom).getProperty();
			final IndividualVariable aObject = individualVar();
			// A violation is an edge from x0 to some individual with no edge back.
			return and(atom(aProp, theX, aObject), not(atom(aProp, aObject, theX)));
		}
		else if (theAxiom instanceof TransitiveObjectProperty) {
			final ObjectProperty aProp = ((TransitiveObjectProperty) theAxiom).getProperty();
			final IndividualVariable aMiddle = individualVar();
			final IndividualVariable aLast = individualVar();
			// A violation is a chain of two edges from x0 with no direct edge from x0 to the
			// chain's end.
			return and(atom(aProp, theX, aMiddle), atom(aProp, aMiddle, aLast), not(atom(aProp, theX, aLast)));
		}

		throw new IllegalArgumentException("Unsupported constraint axiom: " + theAxiom);
	}

	/**
	 * The formula true of the individual when the data shows it to be an instance of the class expression
	 */
	private QueryFormula formula(final ClassExpression theClass, final IndividualVariable theX) {
		if (theClass instanceof NamedClass) {
			return atom(new ClassAssertion(theClass, theX));
		}
		else if (theClass instanceof ObjectIntersectionOf) {
			final List<QueryFormula> aFormulas = Lists.newArrayList();
			for (ClassExpression aClass : ((ObjectIntersectionOf) theClass).getOperands()) {
				aFormulas.add(formula(aClass, theX));
			}
			// Operands that compile to conjunctions are flattened into one conjunction by and.
			return and(aFormulas.toArray(new QueryFormula[aFormulas.size()]));
		}
		else if (theClass instanceof ObjectUnionOf) {
			final Set<QueryFormula> aFormulas = Sets.newLinkedHashSet();
			for (ClassExpression aClass : ((ObjectUnionOf) theClass).getOperands()) {
				// Inside the negation of theX, the individual is bound outside, so the branches
				// are left as they are. Elsewhere each branch must bind theX itself; for example,
				// a branch ObjectComplementOf(A) becomes ?x a owl:Thing together with the negated
				// A test.
				aFormulas.add(theX == mNegated ? formula(aClass, theX) : bound(formula(aClass, theX), theX));
			}
			return or(aFormulas);
		}
		else if (theClass instanceof ObjectComplementOf) {
			// notFormula also turns a double complement back into the plain operand formula.
			return notFormula(((ObjectComplementOf) theClass).getOperand(), theX);
		}
		else if (theClass instanceof ObjectSomeValuesFrom) {
			final ObjectSomeValuesFrom aClass = (ObjectSomeValuesFrom) theClass;
			return atLeast(1, aClass.getProperty(), aClass.getFiller(), theX);
		}
		else if (theClass instanceof ObjectAllValuesFrom) {
			final ObjectAllValuesFrom aClass = (ObjectAllValuesFrom) theClass;
			// Every value is in owl:Thing, so the restriction holds of any individual and compiles
			// to an empty conjunction.
			if (THING.equals(aClass.getFiller())) {
				return and();
			}
			final IndividualVariable aY = individualVar();
			// No value y of the property may fall outside the filler. The inner notFormula negates
			// the filler with y as its bound individual.
			return not(and(atom(aClass.getProperty(), theX, aY), notFormula(aClass.getFiller(), aY)));
		}
		else if (theClass instanceof ObjectHasValue) {
			final ObjectHasValue aClass = (ObjectHasValue) theClass;
			return atom(aClass.getProperty(), theX, aClass.getValue());
		}
		else if (theClass instanceof ObjectOneOf) {
			return new QueryFormula.OneOf(theX, ((ObjectOneOf) theClass).getIndividuals());
		}
		else if (theClass instanceof ObjectMinCardinality) {
			final ObjectMinCardinality aClass = (ObjectMinCardinality) theClass;
			return atLeast(aClass.getCardinality(), aClass.getProperty(), aClass.getFiller(), theX);
		}
		else if (theClass instanceof ObjectMaxCardinality) {
			final ObjectMaxCardinality aClass = (ObjectMaxCardinality) theClass;
			// At most n is the negation of at least n+1. For example, at most 1 negates two
			// distinct values.
			return not(atLeast(aClass.getCardinality() + 1, aClass.getProperty(), aClass.getFiller(), theX));
		}
		else if (theClass instanceof ObjectExactCardinality) {
			final ObjectExactCardinality aClass = (ObjectExactCardinality) theClass;
			// The two atLeast calls each take their own fresh variables. For exactly 2 from x1 on,
			// the first uses x1 and x2 and the second x3 to x5.
			return and(atLeast(aClass.getCardinality(), aClass.getProperty(), aClass.getFiller(), theX),
			           not(atLeast(aClass.getCardinality() + 1, aClass.getProperty(), aClass.getFiller(), theX)));
		}
		else if (theClass instanceof DataSomeValuesFrom) {
			final DataSomeValuesFrom aClass = (DataSomeValuesFrom) theClass;
			return atLeast(1, aClass.getProperty(), aClass.getFiller(), theX);
		}
		else if (theClass instanceof DataAllValuesFrom) {
			final DataAllValuesFrom aClass = (DataAllValuesFrom) theClass;
			// Every value is an rdfs:Literal, so the restriction is trivially true.
			if (literal().equals(aClass.getFiller())) {
				return and();
			}
			final LiteralVariable aValue = literalVar();
			// No value of the property may fail the datatype test.
			return not(and(atom(aClass.getProperty(), theX, aValue), not(filler(aClass.getFiller(), aValue))));
		}
		else if (theClass instanceof DataHasValue) {
			final DataHasValue aClass = (DataHasValue) theClass;
			return atom(new DataPropertyAssertion(aClass.getProperty(), theX, aClass.getValue()));
		}
		else if (theClass instanceof DataMinCardinality) {
			final DataMinCardinality aClass = (DataMinCardinality) theClass;
			return atLeast(aClass.getCardinality(), aClass.getProperty(), aClass.getFiller(), theX);
		}
		else if (theClass instanceof DataMaxCardinality) {
			final DataMaxCardinality aClass = (DataMaxCardinality) theClass;
			return not(atLeast(aClass.getCardinality() + 1, aClass.getProperty(), aClass.getFiller(), theX));
		}
		else if (theClass instanceof DataExactCardinality) {
			final DataExactCardinality aClass = (DataExactCardinality) theClass;
			return and(atLeast(aClass.getCardinality(), aClass.getProperty(), aClass.getFiller(), theX),
			           not(atLeast(aClass.getCardinality() + 1, aClass.getProperty(), aClass.getFiller(), theX)));
		}

		// The compile method catches this and returns null for the whole axiom.
		throw new IllegalArgumentException("Unsupported class expression: " + theClass);
	}

	/**
	 * The negation of the formula of the class expression, whose individual is bound outside of the negation
	 */
	private QueryFormula notFormula(final ClassExpression theClass, final IndividualVariable theX) {
		if (theClass instanceof ObjectComplementOf) {
			// a double negation is the formula itself, outside of the negation
			return formula(((ObjectComplementOf) theClass).getOperand(), theX);
		}

		// The previous value is saved and restored so that nested negations leave the outer one in
		// force once this one is done.
		final IndividualVariable aNegated = mNegated;
		mNegated = theX;
		final QueryFormula aFormula = formula(theClass, theX);
		mNegated = aNegated;
		// If the operand already compiled to a negation, as a max cardinality does, not returns
		// its inner formula instead of nesting.
		return not(aFormula);
	}

	/**
	 * The individual has at least the given number of distinct values of the object property in the filler
	 */
	private QueryFormula atLeast(final int theCount, final ObjectProperty theProperty, final ClassExpression theFiller, final IndividualVariable theX) {
		final List<QueryFormula> aFormulas = Lists.newArrayList();
		final List<Variable> aValues = Lists.newArrayList();

		// Each value gets a fresh variable, so a count of 0 yields an empty conjunction. The
		// filler is compiled against that value's variable.
		for (int i = 0; i < theCount; i++) {
			final IndividualVariable aY = individualVar();
			aValues.add(aY);
			aFormulas.add(atom(theProperty, theX, aY));
			// owl:Thing holds of every value
			if (!THING.equals(theFiller)) {
				aFormulas.add(formula(theFiller, aY));
			}
		}

		// A single value needs no distinctness test.
		if (theCount > 1) {
			aFormulas.add(new QueryFormula.Distinct(aValues));
		}

		return and(aFormulas.toArray(new QueryFormula[aFormulas.size()]));
	}

	/**
	 * The individual has at least the given number of distinct values of the data property of the datatype
	 */
	private QueryFormula atLeast(final int theCount, final DataProperty theProperty, final Datatype theFiller, final IndividualVariable theX) {
		final List<QueryFormula> aFormulas = Lists.newArrayList();
		final List<Variable> aValues = Lists.newArrayList();

		for (int i = 0; i < theCount; i++) {
			final LiteralVariable aValue = literalVar();
			aValues.add(aValue);
			aFormulas.add(atom(theProperty, theX, aValue));
			// An rdfs:Literal filler gives an empty conjunction here, which and drops.
			aFormulas.add(filler(theFiller, aValue));
		}

		if (theCount > 1) {
			aFormulas.add(new QueryFormula.Distinct(aValues));
		}

		return and(aFormulas.toArray(new QueryFormula[aFormulas.size()]));
	}

	/**
	 * The formula true of the value when it is of the datatype; rdfs:Literal holds of every value
	 */
	private QueryFormula filler(final Datatype theDatatype, final LiteralVariable theValue) {
		// Any other datatype becomes a DatatypeTest on the value.
		return literal().equals(theDatatype) ? and() : new QueryFormula.DatatypeTest(theValue, theDatatype);
	}

	/**
	 * A new instance is made on each call, so callers compare it with equals.
	 */
	private static Datatype literal() {
		return new Datatype(RDFS.LITERAL.stringValue());
	}

	/**
	 * The formula, with the individual bound to any individual when the formula itself does not bind it
	 */
	private static QueryFormula bound(final QueryFormula theFormula, final IndividualVariable theX) {
		// If the formula binds theX, it is returned unchanged. Otherwise a leading owl:Thing class
		// assertion binds it before any negation is tested.
		return boundVariables(theFormula).contains(theX) ? theFormula : and(atom(new ClassAssertion(THING, theX)), theFormula);
	}

	private IndividualVariable individualVar() {
		// The post-increment makes the first call after compile return x1, then x2, and so on.
		return new IndividualVariable("x" + mNext++);
	}

	private LiteralVariable literalVar() {
		return new LiteralVariable("x" + mNext++);
	}

	private static QueryFormula atom(final Axiom theAxiom) {
		return new QueryFormula.Atom(theAxiom);
	}

	private static QueryFormula atom(final ObjectProperty theProperty, final Individual theSubject, final Individual theObject) {
		return atom(new ObjectPropertyAssertion(theProperty, theSubject, theObject));
	}

	private static QueryFormula atom(final DataProperty theProperty, final Individual theSubject, final LiteralVariable theValue) {
		return atom(new DataPropertyAssertion(theProperty, theSubject, theValue));
	}

	/**
	 * Negation of the formula; a double negation is the formula itself
	 */
	private static QueryFormula not(final QueryFormula theFormula) {
		// Only a top-level Negation is unwrapped. Anything else, including an empty conjunction,
		// is wrapped.
		return theFormula instanceof QueryFormula.Negation ? ((QueryFormula.Negation) theFormula).getFormula() : new QueryFormula.Negation(theFormula);
	}

	/**
	 * Conjunction of the formulas, with nested conjunctions flattened into it
	 */
	private static QueryFormula and(final QueryFormula... theFormulas) {
		// A linked set keeps the operand order and drops duplicate formulas.
		final Set<QueryFormula> aFormulas = Sets.newLinkedHashSet();

		for (QueryFormula aFormula : theFormulas) {
			if (aFormula instanceof QueryFormula.Conjunction) {
				// Nested conjunctions are merged in, so an empty conjunction from a trivial filler
				// disappears.
				aFormulas.addAll(((QueryFormula.Conjunction) aFormula).getFormulas());
			}
			else {
				aFormulas.add(aFormula);
			}
		}

		// A single remaining formula is returned bare, and no operands give an empty Conjunction.
		return aFormulas.size() == 1 ? aFormulas.iterator().next() : new QueryFormula.Conjunction(aFormulas);
	}

	private static QueryFormula or(final Set<QueryFormula> theFormulas) {
		// A single formula is returned bare, and an empty set gives an empty Disjunction.
		return theFormulas.size() == 1 ? theFormulas.iterator().next() : new QueryFormula.Disjunction(theFormulas);
	}
}
