/*
 * Answers a query clause for each solution of the child operator by evaluating the rules of a rule
 * dependency graph bottom-up. On the first input, computeFacts loads the stored triples of each
 * predicate through facts and readStored, then reruns every evaluable rule, joining its body with
 * join and match, until no rule adds a tuple. mFacts then holds all tuples and is shared by every
 * later input. For each input, answer binds the head arguments the input fixes, joins the query
 * body over mFacts, and copies the input once per answer with the free outputs set.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.DataOracle;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.clarkparsia.stardog.reasoning.blackout.BlackoutReasoningUtils;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.clarkparsia.stardog.reasoning.blackout.StardogStatisticsOracle;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.vocabulary.RDF;

/**
 * Evaluates a query clause over the rules of a rule dependency graph. The facts of the predicates
 * the rules define are computed to a fixpoint, each rule body being joined over the stored triples
 * and the facts derived so far; the query body is then joined for each input solution, with the
 * head arguments the input binds as constants, and each answer binds the outputs.
 */
final class QSQOperator extends AbstractUnaryOperator implements ReasoningOperator {

	private final RuleDependencyGraph mRules;

	private final Clause mQuery;

	/**
	 * Maps query head arguments to plan variables; a head argument without an entry is neither
	 * bound from the input nor written to the output.
	 */
	private final Map<Term, Variable> mTermToVars;

	private final LinkedHashSet<Variable> mOutputs;

	/**
	 * Contexts that every stored-triple read is restricted to.
	 */
	private final long[] mContexts;

	private final StardogStatisticsOracle mOracle;

	/**
	 * The ids of the vocabulary terms, which are never instances of owl:Thing.
	 */
	private final Set<Long> mVocabulary;

	/**
	 * The tuples of each predicate, stored and derived, by the predicate key; filled on first use.
	 */
	private Map<String, Set<List<Long>>> mFacts;

	/**
	 * Answers to the current input not yet returned; it starts empty so the first call pulls an
	 * input.
	 */
	private Iterator<Solution> mPending = Collections.<Solution>emptyList().iterator();

	QSQOperator(final RuleDependencyGraph theRules, final IndexReader theReader, final Clause theQuery, final Operator theArg,
	            final Map<Term, Variable> theTermToVars, final LinkedHashSet<Variable> theOutputs, final Variable theContextVar,
	            final List<Long> theContexts, final SolutionFactory theFactory, final SolutionHashtableFactory theHashFactory,
	            final SolutionListBuilderFactory theListFactory, final StardogStatisticsOracle theOracle, final Set<Long> theVocabulary) {
		super(theReader, theArg);
		mRules = theRules;
		mQuery = theQuery;
		mTermToVars = theTermToVars;
		mOutputs = theOutputs;
		mContexts = Longs.toArray(theContexts);
		mOracle = theOracle;
		mVocabulary = theVocabulary;
	}

	@Override
	public Collection<Integer> getVars() {
		// Outputs with a fixed value are left out, since answer never sets them.
		final Set<Integer> aVars = Sets.newHashSet();
		for (Variable aVar : mOutputs) {
			if (!aVar.hasValue()) {
				aVars.add(aVar.getName());
			}
		}
		return aVars;
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Inputs whose join yields no answer are skipped by looping until one yields a solution or
		// the input ends.
		while (!mPending.hasNext()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}
			// Facts are computed once, on the first input, and reused for every later one; an
			// empty input never triggers the fixpoint.
			if (mFacts == null) {
				computeFacts();
			}
			mPending = answer(getArg().next());
		}
		return mPending.next();
	}

	private Iterator<Solution> answer(final Solution theInput) {
		final Map<Term, Long> aBindings = Maps.newHashMap();
		// A fixed variable gives its own id, otherwise the input's value is used; a zero id adds
		// no binding, leaving that argument free in the join. For example, head q(?a, ?b) with ?a
		// at 12 in the input and ?b at zero starts the join from {?a=12}.
		for (Term aArg : mQuery.getHead().getArguments()) {
			final Variable aVar = mTermToVars.get(aArg);
			if (aVar != null) {
				final long aId = aVar.hasValue() ? aVar.getIndex() : theInput.get(aVar.getName());
				if (aId != 0) {
					aBindings.put(aArg, aId);
				}
			}
		}

		final List<Solution> aResults = Lists.newArrayList();
		// Each answer yields one copy of the input, so answers that differ only in body variables
		// outside the head give identical solutions.
		for (Map<Term, Long> aAnswer : join(mQuery.getBody(), aBindings)) {
			final Solution aSolution = theInput.copy();
			for (Term aArg : mQuery.getHead().getArguments()) {
				final Variable aVar = mTermToVars.get(aArg);
				final Long aId = aAnswer.get(aArg);
				// Only free outputs that have a value in the answer are written; other head
				// arguments keep the input's value.
				if (aVar != null && !aVar.hasValue() && aId != null) {
					aSolution.set(aVar.getName(), aId);
				}
			}
			aResults.add(aSolution);
		}
		return aResults.iterator();
	}

	/**
	 * Runs the rules until no new fact is derived. Rules whose atoms have no stored form (function
	 * terms, built-ins, equality) are left out.
	 */
	private void computeFacts() {
		// The graph is initialized with a data oracle wrapping the statistics oracle, or with null
		// when there is none.
		mRules.initialize(mOracle == null ? null : new DataOracle(mOracle));
		mFacts = Maps.newHashMap();

		final List<Clause> aRules = Lists.newArrayList();
		for (Clause aClause : mRules) {
			// Rules with a query head are answered per input in answer, not in the fixpoint.
			if (aClause.getHead().getType() != TermType.QUERY_HEAD && isEvaluable(aClause)) {
				aRules.add(aClause);
			}
		}

		// Each pass reruns every rule over all facts, and a pass that adds no new tuple ends the
		// loop; because aHeadFacts is a set, a repeated tuple does not count as a change.
		boolean aChanged = true;
		while (aChanged) {
			aChanged = false;
			for (Clause aRule : aRules) {
				final Set<List<Long>> aHeadFacts = facts(aRule.getHead());
				// The join is fully built before any tuple is added, so the head's set is not
				// modified while the join iterates it.
				for (Map<Term, Long> aAnswer : join(aRule.getBody(), Maps.<Term, Long>newHashMap())) {
					final List<Long> aTuple = tuple(aRule.getHead(), aAnswer);
					// tuple returns null when a head argument has no usable id, and such answers
					// are dropped.
					if (aTuple != null && aHeadFacts.add(aTuple)) {
						aChanged = true;
					}
				}
			}
		}
	}

	private static boolean isEvaluable(final Clause theClause) {
		// The head and every body atom are checked; one function term or unsupported atom type
		// excludes the whole rule.
		for (Term aAtom : Lists.asList(theClause.getHead(), theClause.getBody())) {
			if (!aAtom.isFunctionFree()) {
				return false;
			}
			final TermType aType = aAtom.getType();
			if (aType != TermType.CLASS_ASSERTION && aType != TermType.AUXILIARY_CLASS_ASSERTION
			    && aType != TermType.OBJECT_PROPERTY_ASSERTION && aType != TermType.DATA_PROPERTY_ASSERTION
			    && aType != TermType.QUERY_HEAD) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The substitutions that satisfy every atom of the body and extend the given one.
	 */
	private List<Map<Term, Long>> join(final Term[] theBody, final Map<Term, Long> theBindings) {
		// Starting from the single given substitution, each atom replaces the list with every
		// extension consistent with its facts; an empty body returns just the input, and an atom
		// with no matching fact empties the result.
		List<Map<Term, Long>> aResults = Lists.newArrayList();
		aResults.add(theBindings);

		for (Term aAtom : theBody) {
			final List<Map<Term, Long>> aNext = Lists.newArrayList();
			final Set<List<Long>> aFacts = facts(aAtom);
			for (Map<Term, Long> aBinding : aResults) {
				for (List<Long> aFact : aFacts) {
					final Map<Term, Long> aExtended = match(aAtom, aFact, aBinding);
					if (aExtended != null) {
						aNext.add(aExtended);
					}
				}
			}
			aResults = aNext;
		}
		return aResults;
	}

	/**
	 * Extends the substitution so the atom's arguments give the fact, or null when they cannot.
	 */
	private Map<Term, Long> match(final Term theAtom, final List<Long> theFact, final Map<Term, Long> theBinding) {
		// The input map is shared by every fact tried against it in join, so it is copied before
		// the first new binding and never changed. For atom p(?x, ?y) with {?x=5}, fact [5, 7]
		// gives {?x=5, ?y=7} and fact [6, 7] gives null.
		Map<Term, Long> aResult = theBinding;
		for (int i = 0; i < theAtom.getArity(); i++) {
			final Term aArg = theAtom.getArgument(i);
			final long aValue = theFact.get(i);
			if (aArg.getType() == TermType.VARIABLE) {
				final Long aBound = aResult.get(aArg);
				if (aBound == null) {
					if (aResult == theBinding) {
						aResult = Maps.newHashMap(theBinding);
					}
					aResult.put(aArg, aValue);
				}
				else if (aBound != aValue) {
					return null;
				}
			}
			else if (constantId(aArg) != aValue) {
				return null;
			}
		}
		return aResult;
	}

	private List<Long> tuple(final Term theHead, final Map<Term, Long> theAnswer) {
		final List<Long> aTuple = Lists.newArrayList();
		for (Term aArg : theHead.getArguments()) {
			final Long aId = aArg.getType() == TermType.VARIABLE ? theAnswer.get(aArg) : Long.valueOf(constantId(aArg));
			// A missing variable value or a constant whose id is -3 makes the head tuple
			// unbuildable.
			if (aId == null || aId == -3L) {
				return null;
			}
			aTuple.add(aId);
		}
		return aTuple;
	}

	private long constantId(final Term theConstant) {
		return getConnection().getMappings().getID(BlackoutReasoningUtils.createValue(theConstant));
	}

	/**
	 * The tuples of the atom's predicate: the stored triples of the predicate, read on first use, and
	 * the facts the rules derived for it.
	 */
	private Set<List<Long>> facts(final Term theAtom) {
		// Keyed by name and atom type, so a class and a property sharing a name keep separate
		// tuple sets.
		final String aKey = theAtom.getName() + "_" + theAtom.getType();
		Set<List<Long>> aFacts = mFacts.get(aKey);
		if (aFacts == null) {
			aFacts = Sets.newLinkedHashSet();
			mFacts.put(aKey, aFacts);
			// Query heads and auxiliary class assertions are not read from storage; their sets
			// hold only derived tuples.
			if (theAtom.getType() != TermType.QUERY_HEAD && theAtom.getType() != TermType.AUXILIARY_CLASS_ASSERTION) {
				readStored(theAtom, aFacts);
			}
		}
		return aFacts;
	}

	@SuppressWarnings("unchecked")
	private void readStored(final Term theAtom, final Set<List<Long>> theFacts) {
		// owl:Thing is not read from rdf:type triples; every individual in the contexts, minus the
		// vocabulary ids, counts as an instance.
		if (theAtom.getType() == TermType.CLASS_ASSERTION && theAtom.getName().equals(OWL2.THING.stringValue())) {
			for (long aId : ReasoningUtils.individuals(getConnection(), mContexts, mVocabulary)) {
				theFacts.add(Collections.singletonList(aId));
			}
			return;
		}

		if (theAtom.getType() == TermType.CLASS_ASSERTION) {
			final long aType = getConnection().getMappings().getID(RDF.TYPE);
			final long aClass = getConnection().getMappings().getID(BlackoutReasoningUtils.createValue(theAtom));
			if (aType == -3L || aClass == -3L) {
				return;
			}
			// A POSC lookup with predicate rdf:type and object the class yields each subject as a
			// one-element tuple.
			final Iterator<Quad> aIter = IndexUtils.selectIterator(getConnection(), IndexOrder.POSC).second(aType).third(aClass).contexts(mContexts).iterator();
			while (aIter.hasNext()) {
				theFacts.add(Collections.singletonList(aIter.next().getX()));
			}
		}
		else {
			// Every other atom type is read as a property: a PSOC lookup on the property gives
			// (subject, object) pairs.
			final long aProperty = getConnection().getMappings().getID(BlackoutReasoningUtils.createValue(theAtom));
			if (aProperty == -3L) {
				return;
			}
			final Iterator<Quad> aIter = IndexUtils.selectIterator(getConnection(), IndexOrder.PSOC).second(aProperty).contexts(mContexts).iterator();
			while (aIter.hasNext()) {
				final Quad aQuad = aIter.next();
				theFacts.add(Longs.asList(aQuad.getX(), aQuad.getZ()));
			}
		}
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
