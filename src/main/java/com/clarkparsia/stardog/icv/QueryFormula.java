package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.Node;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.terms.Datatype;
import com.clarkparsia.owl.model.core.terms.Individual;
import com.clarkparsia.owl.model.core.terms.IndividualVariable;
import com.clarkparsia.owl.model.core.terms.LiteralVariable;
import com.clarkparsia.owl.model.core.terms.Variable;

import java.util.List;
import java.util.Set;

/**
 * <p>A formula of the body of a {@link ViolationQuery}: atoms (assertion axioms whose individuals and values may be
 * variables), combined by conjunction, disjunction and negation, plus the filters the constraints need.</p>
 */
abstract class QueryFormula extends Node {

	QueryFormula(final Object... theArguments) {
		super(theArguments);
	}

	abstract void accept(final FormulaVisitor theVisitor);

	/**
	 * A class or property assertion; true for each binding of its variables that matches a statement.
	 */
	static final class Atom extends QueryFormula {

		Atom(final Axiom theAxiom) {
			super(theAxiom);
		}

		Axiom getAxiom() {
			return (Axiom) getArgument(0);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * All of the formulas hold; the empty conjunction is true.
	 */
	static final class Conjunction extends QueryFormula {

		Conjunction(final Set<QueryFormula> theFormulas) {
			super(theFormulas);
		}

		@SuppressWarnings("unchecked")
		Set<QueryFormula> getFormulas() {
			return (Set<QueryFormula>) getArgument(0);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * One of the formulas holds.
	 */
	static final class Disjunction extends QueryFormula {

		Disjunction(final Set<QueryFormula> theFormulas) {
			super(theFormulas);
		}

		@SuppressWarnings("unchecked")
		Set<QueryFormula> getFormulas() {
			return (Set<QueryFormula>) getArgument(0);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * The formula has no match for the bindings made outside of it (negation as failure).
	 */
	static final class Negation extends QueryFormula {

		Negation(final QueryFormula theFormula) {
			super(theFormula);
		}

		QueryFormula getFormula() {
			return (QueryFormula) getArgument(0);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * The variables are bound to pairwise different values; this is how cardinalities are counted.
	 */
	static final class Distinct extends QueryFormula {

		Distinct(final List<Variable> theVariables) {
			super(theVariables);
		}

		@SuppressWarnings("unchecked")
		List<Variable> getVariables() {
			return (List<Variable>) getArgument(0);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * The value of the variable has the datatype.
	 */
	static final class DatatypeTest extends QueryFormula {

		DatatypeTest(final LiteralVariable theVariable, final Datatype theDatatype) {
			super(theVariable, theDatatype);
		}

		LiteralVariable getVariable() {
			return (LiteralVariable) getArgument(0);
		}

		Datatype getDatatype() {
			return (Datatype) getArgument(1);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * The (already bound) variable is one of the individuals.
	 */
	static final class OneOf extends QueryFormula {

		OneOf(final IndividualVariable theVariable, final Set<Individual> theIndividuals) {
			super(theVariable, theIndividuals);
		}

		IndividualVariable getVariable() {
			return (IndividualVariable) getArgument(0);
		}

		@SuppressWarnings("unchecked")
		Set<Individual> getIndividuals() {
			return (Set<Individual>) getArgument(1);
		}

		@Override
		void accept(final FormulaVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}
}
