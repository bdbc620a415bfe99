package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.ObjectProperty;
import com.clarkparsia.owl.api.model.expression.ObjectPropertyExpression;
import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.DataPropertyVariable;
import com.clarkparsia.owl.api.model.expression.ClassVariable;
import com.clarkparsia.owl.api.model.expression.ModelVariable;
import com.clarkparsia.owl.api.model.expression.AtomicClass;
import com.clarkparsia.owl.api.model.expression.DataProperty;
import com.clarkparsia.owl.api.model.expression.DataValue;
import com.clarkparsia.owl.api.model.expression.DataPropertyExpression;
import com.clarkparsia.owl.api.model.expression.Individual;
import com.clarkparsia.owl.api.model.expression.AtomArgument;
import com.clarkparsia.owl.api.model.expression.ObjectPropertyVariable;
import com.clarkparsia.owl.api.model.ModelObject;
import com.clarkparsia.owl.api.model.axiom.ClassAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DifferentIndividualsAxiom;
import com.clarkparsia.owl.api.model.atom.TypeAtom;
import com.clarkparsia.owl.api.model.builtin.BuiltInPredicate;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A visitor which turns rule atoms into terms and stores them in the set of body or head terms.
 */
final class RuleAtomClausificationVisitor extends ModelVisitorAdapter {
	/**
	 * Flag indicating whether the visitor has visited only supported atoms
	 */
	private boolean supported = true;

	/**
	 * The body terms
	 */
	private Set<Term> bodyTerms = new HashSet<Term>();

	private Set<Term> headTerms = new HashSet<Term>();

	private int variableCounter = 0;

	/**
	 * Map from model objects (and variables) to terms
	 */
	private Map<ModelObject, Term> termMap = Maps.newHashMap();

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RuleAtomClausificationVisitor.class);

	/**
	 * Flag indicating whether the current atom is from the body or the head of the rule
	 */
	private boolean isBody;

	/**
	 * Constructor;
	 */
	protected RuleAtomClausificationVisitor() {
	}

	/**
	 * Get the Atoms produced by this visitor
	 *
	 * @return return the Array of Atoms produced by this visitor, or null if unsupported Atoms have been encountered
	 */
	protected Term[] getResult() {
		// A single unsupported atom makes the whole result null, even if the other atoms were
		// translated.
		if (!supported) {
			return null;
		}
		else {
		    // This pairs with addTerm: when isBody is true, both read and write bodyTerms. The
		    // flag at the time of this call picks the set, so it should match the flag used while
		    // visiting.
		    return this.isBody ? bodyTerms.toArray(new Term[] {}) : headTerms.toArray(new Term[] {});
		}
	}

	@Override
	public void defaultVisit(ModelObject pAtom) {
		// The flag is never set back to true, so it stays false for the rest of this visitor's
		// life.
		supported = false;

		LOGGER.warn("The rule contains an unsupported atom: {}", pAtom.toString());
	}

	/**
	 * Adds an object property term for the two individuals. If the property is a variable, the property term
	 * is built from a variable term; otherwise the property itself is used.
	 */
	@Override
	public void visit(final ObjectPropertyAssertionAxiom pAtom) {
		Individual leftOperand = pAtom.getSubject();
		ObjectPropertyExpression roleOp = pAtom.getProperty();
		Individual rightOperand = pAtom.getObject();

		Term left = toTerm(leftOperand);
		Term right = toTerm(rightOperand);

		// A property expression that is neither a property nor a variable adds no term and leaves
		// the supported flag unchanged.
		if (roleOp instanceof ObjectProperty) {
			addTerm(TermFactory.objectPropertyAtom(roleOp, left, right));
		} else if (roleOp instanceof ObjectPropertyVariable) {
			addTerm(TermFactory.objectPropertyVariableAtom(left, (Variable) toTerm(roleOp), right));
		}
	}

	/**
	 * Adds a data property term for the individual and the value. If the property is a variable, the property term
	 * is built from a variable term; otherwise the property itself is used.
	 */
	@Override
	public void visit(final DataPropertyAssertionAxiom pAtom) {
		Individual leftOperand = pAtom.getSubject();
		DataPropertyExpression rolePropOp = pAtom.getProperty();
		DataValue rightOperand = pAtom.getValue();

		Term left = toTerm(leftOperand);
		Term right = toTerm(rightOperand);

		if (rolePropOp instanceof DataProperty) {
			addTerm(TermFactory.dataPropertyAtom(rolePropOp, left, right));
		} else if (rolePropOp instanceof DataPropertyVariable) {
			addTerm(TermFactory.dataPropertyVariableAtom(left, (Variable) toTerm(rolePropOp), right));
		}
	}

	/**
	 * Adds a class term for the individual, using a variable term if the class is a variable
	 *
	 * @param pAtom the assertion to turn into an atom
	 */
	@Override
	public void visit(final ClassAssertionAxiom pAtom) {
		ClassExpression classExpression = pAtom.getClassExpression();
		Term term = toTerm(pAtom.getIndividual());

		if (classExpression instanceof AtomicClass) {
			addTerm(TermFactory.classAtom(classExpression, term));
		}
		else if (classExpression instanceof ClassVariable) {
			addTerm(TermFactory.classVariableAtom(term, (Variable) toTerm(classExpression)));
		}
	}

	/**
	 * Adds a type term for the individual and the class expression.
	 *
	 * @param pAtom the atom to turn into a term
	 */
	@Override
	public void visit(final TypeAtom pAtom) {
		ClassExpression featureTerm = pAtom.getClassExpression();
		addTerm(TermFactory.typeAtom(toTerm(pAtom.getIndividual()), toTerm(featureTerm)));
	}

	/**
	 * <p>Adds a term relating each pair of consecutive individuals of the assertion.
	 * </p>
	 *
	 * @param pAtom the assertion to turn into an atom
	 */
	@Override
	public void visit(final com.clarkparsia.owl.api.model.axiom.SameIndividualAxiom pAtom) {
		// Consecutive individuals are chained, so n individuals give n-1 terms; for example, a, b,
		// c give a-b and b-c. One individual or none gives no term.
		Individual[] objectArgs = pAtom.getIndividuals().toArray(new Individual[] {});
		for (int i = 0; i < objectArgs.length - 1; i++) {
			addTerm(TermFactory.sameAsAtom(toTerm(objectArgs[i]), toTerm(objectArgs[i + 1])));
		}
	}

	/**
	 * <p>Adds a term relating every pair of distinct individuals of the assertion.
	 * </p>
	 *
	 * @param pAtom the assertion to turn into an atom
	 */
	@Override
	public void visit(final DifferentIndividualsAxiom pAtom) {
		// Every unordered pair is related, so n individuals give n(n-1)/2 terms; for example, 4
		// individuals give 6.
		Individual[] objectArgs = pAtom.getIndividuals().toArray(new Individual[] {});
		for (int i = 0; i < objectArgs.length - 1; i++) {
			for (int j = i + 1; j < objectArgs.length; j++) {
				addTerm(TermFactory.differentFromAtom(toTerm(objectArgs[i]), toTerm(objectArgs[j])));
			}
		}
	}

	@Override
	public void visit(com.clarkparsia.owl.api.model.builtin.BuiltInAtom pAtom) {
		// A built-in in the head marks the rule unsupported, but it is still translated and
		// stored.
		if (!isBody) {
			supported = false;
			LOGGER.warn("The rule contains an unsupported head atom: {}", pAtom.toString());
		}
		translateAtom(pAtom);
	}

	private void translateAtom(com.clarkparsia.owl.api.model.builtin.BuiltInAtom pAtom) {
		List<Term> argList = Lists.newArrayList();
		for (AtomArgument arg : pAtom.getArguments()) {
			argList.add(toTerm(arg));
		}
		
		BuiltInPredicate predSymbol = pAtom.getPredicate();
		// Membership is tested against every BuiltInVocabulary value, and this set is rebuilt on
		// each call.
		final Set<com.clarkparsia.owl.api.model.vocabulary.BuiltInVocabulary> knownSymbols = Sets.newHashSet(com.clarkparsia.owl.api.model.vocabulary.BuiltInVocabulary.values());
		if (!knownSymbols.contains(predSymbol)) {		
			supported = false;
			LOGGER.warn("The rule contains an unsupported body atom: {}", pAtom.toString());
		} else {
			// The cast is reached only after contains has matched the predicate against a
			// BuiltInVocabulary value.
			Term predicate = TermFactory.builtInAtom((com.clarkparsia.owl.api.model.vocabulary.BuiltInVocabulary) predSymbol, argList);	
			addTerm(predicate);
		}
		
		return;
	}

	/**
	 * Add the given term to the set of body or head terms
	 *
	 * @param term
	 */
	private void addTerm(final Term term) {
		// Body atoms go into bodyTerms and head atoms into headTerms; getResult reads them with
		// the same pairing.
		if (isBody) {
			bodyTerms.add(term);
		} else {
			headTerms.add(term);
		}
	}

	/**
	 * If the object is a variable, returns a new variable term or the one created for it before. Otherwise it
	 * creates a constant term out of the object and returns that
	 */
	private Term toTerm(ModelObject feature) {
		// Terms are cached per model object for the visitor's whole life, so a variable shared by
		// several atoms maps to one term.
		if (termMap.containsKey(feature)) {
			return termMap.get(feature);
		}

		Term t;

		if (feature instanceof ModelVariable) {
			// Variables are numbered from 0 in the order they are first seen.
			t = TermFactory.variable(variableCounter++);
		} else {
			// create constant term
			t = TermFactory.constant((AtomArgument) feature);				
		}
		termMap.put(feature, t);
		return t;
	}

	/**
	 * This must be set before each atom is visited. Until it is set, isBody is false, and atoms
	 * are treated as head atoms.
	 */
	public void setBody(boolean isBody_) {
		isBody = isBody_;
	}
}
