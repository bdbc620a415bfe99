/*
 * Answers one schema triple pattern per input solution by asking the schema knowledge base.
 * computeNext pulls input solutions and hands each to expand. expand resolves the predicate and
 * the ids of the first subject and object variables, turns the bound ends into names, and calls
 * answers. answers picks class, property or domain/range expressions from the predicate and builds
 * a one-atom axiom, which collect runs on the shared query engine to get name pairs. expand maps
 * those names back to dictionary ids and emits one copy of the input per pair, with the unbound
 * subject and object variables filled in.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.reasoner.core.kb.KnowledgeBase;
import com.clarkparsia.reasoner.core.model.Expressions;
import com.clarkparsia.reasoner.core.model.NamedTerm;
import com.clarkparsia.reasoner.core.model.expression.ClassExpression;
import com.clarkparsia.reasoner.core.model.axiom.Axiom;
import com.clarkparsia.reasoner.core.model.expression.DataPropertyExpression;
import com.clarkparsia.reasoner.core.model.expression.Expression;
import com.clarkparsia.reasoner.core.model.expression.ObjectPropertyExpression;
import com.clarkparsia.reasoner.core.query.Binding;
import com.clarkparsia.reasoner.core.query.QueryBuilder;
import com.clarkparsia.reasoner.core.query.QueryEngine;
import com.clarkparsia.reasoner.core.query.QueryEngines;
import com.clarkparsia.reasoner.factory.OWLVocabulary;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDFS;

/**
 * Reasoning operator for schema patterns (subclass, equivalence, disjointness, subproperty, inverse,
 * domain and range, and the direct and strict subclass and subproperty relations). For each input
 * solution the pattern is asked of the schema knowledge base, with the bound ends as constants, and
 * each answer binds the unbound ends.
 */
final class TBoxOp extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * Predicates in the reasoner vocabulary namespace; they join the class and property sets below
	 * and select the direct and strict variants of the axioms in answers.
	 */
	public static final URI DIRECT_SUBCLASSOF = StardogValueFactory.instance().createURI(OWLVocabulary.NS + "directSubClassOf");

	public static final URI STRICT_SUBCLASSOF = StardogValueFactory.instance().createURI(OWLVocabulary.NS + "strictSubClassOf");

	public static final URI DIRECT_SUBPROPERTYOF = StardogValueFactory.instance().createURI(OWLVocabulary.NS + "directSubPropertyOf");

	public static final URI STRICT_SUBPROPERTYOF = StardogValueFactory.instance().createURI(OWLVocabulary.NS + "strictSubPropertyOf");

	/**
	 * Predicates answered with class expressions on both ends; this set is checked before
	 * PROPERTY_PREDICATES.
	 */
	private static final Set<URI> CLASS_PREDICATES = ImmutableSet.of(RDFS.SUBCLASSOF, OWL.EQUIVALENTCLASS, OWL.DISJOINTWITH,
	                                                                 DIRECT_SUBCLASSOF, STRICT_SUBCLASSOF);

	/**
	 * Predicates answered with property expressions; for owl:inverseOf, answers always builds an
	 * object property relation.
	 */
	private static final Set<URI> PROPERTY_PREDICATES = ImmutableSet.of(RDFS.SUBPROPERTYOF, OWL.EQUIVALENTPROPERTY, OWL2.PROPERTY_DISJOINT_WITH,
	                                                                    DIRECT_SUBPROPERTYOF, STRICT_SUBPROPERTYOF, OWL.INVERSEOF);

	/**
	 * Consulted only to tell data properties apart from object properties.
	 */
	private final KnowledgeBase mKB;

	/**
	 * Built once from mKB in the constructor and reused by collect for every input solution.
	 */
	private final QueryEngine mEngine;

	/**
	 * Supplies the predicate when the predicate variable yields id 0; it may be null, and then
	 * expand produces nothing.
	 */
	private final Term mAtom;

	/**
	 * Only the first element decides the subject id, but every unbound member receives the answer.
	 */
	private final Set<Variable> mSubjects;

	private final Variable mPredicate;

	private final Set<Variable> mObjects;

	/**
	 * Starts empty so the first computeNext pulls an input; afterwards it holds the remaining
	 * expansions of the current input.
	 */
	private Iterator<Solution> mPending = Collections.<Solution>emptyList().iterator();

	TBoxOp(final KnowledgeBase theKB, final IndexReader theReader, final Term theAtom, final Set<Variable> theSubjects,
	       final Variable thePredicate, final Set<Variable> theObjects, final Operator theArg) {
		super(theReader, theArg);
		mKB = theKB;
		mEngine = QueryEngines.create(theKB);
		mAtom = theAtom;
		mSubjects = theSubjects;
		mPredicate = thePredicate;
		mObjects = theObjects;
	}

	@Override
	public Collection<Integer> getVars() {
		// Constant-valued variables are left out; every other subject or object variable counts,
		// even one the input binds.
		final Set<Integer> aVars = Sets.newHashSet();
		for (Variable aVar : Iterables.concat(mSubjects, mObjects)) {
			if (!aVar.hasValue()) {
				aVars.add(aVar.getName());
			}
		}
		return aVars;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// A loop rather than an if, so an input whose expansion is empty is skipped and the next
		// one is read; endOfData is reached only when the argument runs out.
		while (!mPending.hasNext()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}
			mPending = expand(getArg().next());
		}
		return mPending.next();
	}

	private Iterator<Solution> expand(final Solution theInput) {
		final Value aPredicate = predicate(theInput);
		// mSubjects and mObjects must not be empty, or next throws NoSuchElementException.
		final Variable aSubjectVar = mSubjects.iterator().next();
		final Variable aObjectVar = mObjects.iterator().next();
		final long aSubjectId = id(aSubjectVar, theInput);
		final long aObjectId = id(aObjectVar, theInput);

		// Covers a null predicate (no atom and an unbound predicate variable) as well as a
		// predicate bound to a literal or blank node; the input then yields no solutions.
		if (!(aPredicate instanceof URI)) {
			return Collections.<Solution>emptyList().iterator();
		}

		// An id of 0 marks an unbound end, which is passed to answers as null so that end becomes
		// a query variable.
		final String aSubject = aSubjectId == 0 ? null : getConnection().getMappings().getValue(aSubjectId).stringValue();
		final String aObject = aObjectId == 0 ? null : getConnection().getMappings().getValue(aObjectId).stringValue();

		final List<Solution> aResults = Lists.newArrayList();
		for (String[] aAnswer : answers((URI) aPredicate, aSubject, aObject)) {
			// A bound end keeps its input id, and only the unbound end is looked up by name. For
			// subClassOf with the subject bound to A and answers (A, B) and (A, C), the object
			// gets the ids of B and C, giving two solutions.
			final long aSubjectAnswer = aSubjectId != 0 ? aSubjectId : idOf(aAnswer[0]);
			final long aObjectAnswer = aObjectId != 0 ? aObjectId : idOf(aAnswer[1]);

			// a term the dictionary does not know cannot be bound
			if (aSubjectAnswer == -3L || aObjectAnswer == -3L) {
				continue;
			}

			// Copied per answer so that solutions share no bindings and the input stays unchanged.
			final Solution aSolution = theInput.copy();
			for (Variable aVar : mSubjects) {
				if (!aVar.hasValue()) {
					aSolution.set(aVar.getName(), aSubjectAnswer);
				}
			}
			for (Variable aVar : mObjects) {
				if (!aVar.hasValue()) {
					aSolution.set(aVar.getName(), aObjectAnswer);
				}
			}
			aResults.add(aSolution);
		}
		return aResults.iterator();
	}

	/**
	 * The (subject, object) names that answer the pattern; a null subject or object is unbound.
	 */
	private List<String[]> answers(final URI thePredicate, final String theSubject, final String theObject) {
		final List<String[]> aAnswers = Lists.newArrayList();

		// With both ends null the query has two variables and returns every pair the engine finds.
		if (CLASS_PREDICATES.contains(thePredicate)) {
			final ClassExpression aSubj = theSubject == null ? Expressions.classVariable("s") : Expressions.namedClass(theSubject);
			final ClassExpression aObj = theObject == null ? Expressions.classVariable("o") : Expressions.namedClass(theObject);
			// The chain ends in strictSubClassOf, the only class predicate not tested before it.
			final Axiom aAtom = thePredicate.equals(RDFS.SUBCLASSOF) ? aSubj.subClassOf(aObj)
			                     : thePredicate.equals(OWL.EQUIVALENTCLASS) ? aSubj.equivalentTo(aObj)
			                     : thePredicate.equals(OWL.DISJOINTWITH) ? aSubj.disjointWith(aObj)
			                     : thePredicate.equals(DIRECT_SUBCLASSOF) ? aSubj.directSubClassOf(aObj)
			                     : aSubj.strictSubClassOf(aObj);
			collect(aAtom, theSubject == null ? aSubj : null, theObject == null ? aObj : null, theSubject, theObject, aAnswers);
		}
		else if (PROPERTY_PREDICATES.contains(thePredicate)) {
			// A bound end that is a known data property switches to data property expressions.
			// With both ends unbound the code stays with object properties, so data property pairs
			// are not listed then.
			final boolean aData = (theSubject != null && mKB.getDataProperties().contains(Expressions.dataProperty(theSubject)))
			                      || (theObject != null && mKB.getDataProperties().contains(Expressions.dataProperty(theObject)));
			// owl:inverseOf always goes to the object property branch.
			if (aData && !thePredicate.equals(OWL.INVERSEOF)) {
				final DataPropertyExpression aSubj = theSubject == null ? Expressions.dataPropertyVariable("s") : Expressions.dataProperty(theSubject);
				final DataPropertyExpression aObj = theObject == null ? Expressions.dataPropertyVariable("o") : Expressions.dataProperty(theObject);
				final Axiom aAtom = thePredicate.equals(RDFS.SUBPROPERTYOF) ? aSubj.subPropertyOf(aObj)
				                     : thePredicate.equals(OWL.EQUIVALENTPROPERTY) ? aSubj.equivalentTo(aObj)
				                     : thePredicate.equals(OWL2.PROPERTY_DISJOINT_WITH) ? aSubj.disjointWith(aObj)
				                     : thePredicate.equals(DIRECT_SUBPROPERTYOF) ? aSubj.directSubPropertyOf(aObj)
				                     : aSubj.strictSubPropertyOf(aObj);
				collect(aAtom, theSubject == null ? aSubj : null, theObject == null ? aObj : null, theSubject, theObject, aAnswers);
			}
			else {
				final ObjectPropertyExpression aSubj = theSubject == null ? Expressions.objectPropertyVariable("s") : Expressions.objectProperty(theSubject);
				final ObjectPropertyExpression aObj = theObject == null ? Expressions.objectPropertyVariable("o") : Expressions.objectProperty(theObject);
				final Axiom aAtom = thePredicate.equals(RDFS.SUBPROPERTYOF) ? aSubj.subPropertyOf(aObj)
				                     : thePredicate.equals(OWL.EQUIVALENTPROPERTY) ? aSubj.equivalentTo(aObj)
				                     : thePredicate.equals(OWL2.PROPERTY_DISJOINT_WITH) ? aSubj.disjointWith(aObj)
				                     : thePredicate.equals(DIRECT_SUBPROPERTYOF) ? aSubj.directSubPropertyOf(aObj)
				                     : thePredicate.equals(STRICT_SUBPROPERTYOF) ? aSubj.strictSubPropertyOf(aObj)
				                     : aSubj.inverseOf(aObj);
				collect(aAtom, theSubject == null ? aSubj : null, theObject == null ? aObj : null, theSubject, theObject, aAnswers);
			}
		}
		else if (thePredicate.equals(RDFS.DOMAIN) || thePredicate.equals(RDFS.RANGE)) {
			final ObjectPropertyExpression aSubj = theSubject == null ? Expressions.objectPropertyVariable("s") : Expressions.objectProperty(theSubject);
			final ClassExpression aObj = theObject == null ? Expressions.classVariable("o") : Expressions.namedClass(theObject);
			final Axiom aAtom = thePredicate.equals(RDFS.DOMAIN) ? aSubj.domain(aObj) : aSubj.range(aObj);
			collect(aAtom, theSubject == null ? aSubj : null, theObject == null ? aObj : null, theSubject, theObject, aAnswers);
		}

		return aAnswers;
	}

	/**
	 * Runs the one-atom query and adds an answer per binding; a null variable is a bound end, whose
	 * given name is used as is.
	 */
	private void collect(final Axiom theAtom, final Expression theSubjectVar, final Expression theObjectVar,
	                     final String theSubject, final String theObject, final List<String[]> theAnswers) {
		for (Binding aBinding : mEngine.execute(QueryBuilder.create().atom(theAtom).build())) {
			// The cast expects each binding of a variable to be a named term; a bound end keeps
			// the name it was given.
			final String aSubject = theSubjectVar == null ? theSubject : ((NamedTerm) aBinding.apply(theSubjectVar)).getName();
			final String aObject = theObjectVar == null ? theObject : ((NamedTerm) aBinding.apply(theObjectVar)).getName();
			theAnswers.add(new String[] { aSubject, aObject });
		}
	}

	/**
	 * The predicate of the pattern: the value of the predicate variable, or else the atom's name.
	 */
	private Value predicate(final Solution theInput) {
		// The predicate variable takes precedence when it has an id, and the atom is the fallback.
		final long aId = id(mPredicate, theInput);
		if (aId != 0) {
			// A constant-valued variable supplies its value directly, without a dictionary lookup.
			return mPredicate.hasValue() ? mPredicate.getValue() : getConnection().getMappings().getValue(aId);
		}
		return mAtom == null ? null : StardogValueFactory.instance().createURI(mAtom.getName());
	}

	/**
	 * A constant-valued variable uses its own index id; otherwise the id comes from the input, 0 when
	 * unbound.
	 */
	private static long id(final Variable theVar, final Solution theInput) {
		// Static because it reads only the variable and the solution.
		return theVar.hasValue() ? theVar.getIndex() : theInput.get(theVar.getName());
	}

	private long idOf(final String theURI) {
		// The name is made into a URI before lookup, so answers are always bound as URIs.
		return getConnection().getMappings().getID(StardogValueFactory.instance().createURI(theURI));
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		// Passes this operator to the visitor, with the overload chosen from this class's type.
		theVisitor.visit(this);
	}
}
