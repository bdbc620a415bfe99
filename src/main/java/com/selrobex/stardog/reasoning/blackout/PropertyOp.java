/*
 * Evaluates one triple pattern against the index for each incoming solution, and expands an
 * unbound predicate into every known property when the operator type is a fact property assertion.
 * getSolutions(Solution) resolves the subject, predicate, object and optional context to
 * dictionary indexes and turns unbound positions into fresh scan variables. It then runs one
 * index-scan plan per candidate predicate through the execution context. Each scan row is merged
 * into a copy of the incoming solution, and the per-predicate streams are flattened into one
 * iterator.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Streams;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanUtil;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.operator.impl.Solutions;
import com.selrobex.stardog.plan.filter.Expressions;
import com.google.common.collect.Sets;
import com.stardog.stark.IRI;
import com.stardog.stark.vocabs.RDF;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

final class PropertyOp extends AbstractReasoningOperator {

	protected PropertyOp(KnowledgeBase theKB, BlackoutReasonerState theState, ExecutionContext theConn, List<QueryTerm> theTerms, QueryTerm theContextVar, ScopedDataset theScopedDataset, Operator theArg, TermType theOpType) {
		super(theKB, theState, theConn, theTerms, theContextVar, theScopedDataset, theArg, theOpType);
	}

	/**
	 * A position counts as bound when it is a constant or when the argument solution holds a
	 * nonzero index for its variable, since zero means unbound. The context gets -1 when the
	 * operator has no context term, which later leaves the scan without a context.
	 */
	protected SolutionIterator<?> getSolutions(Solution theArgumentSolution) throws Exception {
		long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() : theArgumentSolution.get(mSubject.getName());
		long aPredicateIndex = mPredicate.isConstant() ? mPredicate.getIndex() : theArgumentSolution.get(mPredicate.getName());
		long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : theArgumentSolution.get(mObject.getName());
		long aContextIndex = mContext == null ? -1 : mContext.isConstant() ? mContext.getIndex() : theArgumentSolution.get(mContext.getName());
		IndexReader aReader = getReader();

		// Fresh scan variables are numbered in the order of the unbound positions. With the
		// subject bound and the object and context unbound, the object becomes variable 0 and the
		// context variable 1. The context takes the counter without incrementing it because it is
		// numbered last.
		int aVarCounter = 0;
        QueryTerm aSubject = aSubjectIndex != 0 ? Expressions.constant(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Expressions.variable(aVarCounter++);
        QueryTerm aObject = aObjectIndex != 0 ? Expressions.constant(getMappings().getValue(aObjectIndex), aObjectIndex) : Expressions.variable(aVarCounter++);
        QueryTerm aContext = aContextIndex == -1 ? null : aContextIndex != 0 ? Expressions.constant(getMappings().getValue(aContextIndex), aContextIndex) : Expressions.variable(aVarCounter);

        // A bound predicate yields one candidate and an unbound one possibly many, each run as its
        // own scan. An empty candidate stream gives no solutions.
        Stream<QueryTerm> aBoundPredicates = getBoundPredicates(aPredicateIndex);
        Stream<Stream<Solution>> aSolutionStream = aBoundPredicates.map(thePredicate -> getSolutions(aReader, aSubject, thePredicate, aObject, aContext, theArgumentSolution));
        return SolutionIterator.flatten(aSolutionStream);
	}

    // Produces a set of solutions for a given set of query terms by scanning the index
    private Stream<Solution> getSolutions(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext, Solution theArgumentSolution) {
        // The last argument tells order selection whether the reader holds at most one context. No
        // sort order or statistics are requested.
        IndexOrder anOrder = PlanUtil.selectOrder(theReader.getOrders(), theSubject, thePredicate, theObject, theContext, SortType.UNSORTED, PlanUtil.NO_INFO, !Indexes.multipleContexts(theReader));
        Plan aPlan = Plan.create(PlanNodes.scan().subject(theSubject).predicate(thePredicate).object(theObject).context(theContext).order(anOrder).build(), mActiveGraph.getQueryDataset());
        SolutionIterator<? extends Solution> aSolutions = mExecutionContext.exec(aPlan);
        return Streams.stream(aSolutions).map(theSolution -> {
            // Each output starts as a copy of the incoming bindings and takes the scan row's
            // multiplicity, so duplicate counts from the scan carry through.
            Solution aResult = createNewSolution();
            Solutions.copy(aResult, theArgumentSolution);
            aResult.setMultiplicity(theSolution.getMultiplicity());

            // The scan received the predicate as a constant, so when the operator's predicate is a
            // variable, its value comes from the candidate being scanned and not from the row.
            if (mPredicate.isVariable()) {
                aResult.set(mPredicate.getName(), thePredicate.getIndex());
            }

            // Scan variables exist only for positions that were unbound. Their values are copied
            // back under the operator's own variable names, and positions that were already bound
            // keep the values copied from the argument.
            if (theSubject.isVariable()) {
                aResult.set(mSubject.getName(), theSolution.get(theSubject.getName()));
            }
            if (theObject.isVariable()) {
                aResult.set(mObject.getName(), theSolution.get(theObject.getName()));
            }
            if (theContext != null && theContext.isVariable()) {
                aResult.set(mContext.getName(), theSolution.get(theContext.getName()));
            }
            return aResult;
        }).onClose(aSolutions::close);
    }

    // Produces a set of bound predicates for a given list of Blackout predicates.
    // For a given predicate, if it is a constant, it is bound to that constant, otherwise we return all available Blackout predicates.
    private Stream<QueryTerm> getBoundPredicates(long thePredicateIndex) {
        if (thePredicateIndex != 0) {
            return Collections.singleton(Expressions.constant(getMappings().getValue(thePredicateIndex), thePredicateIndex)).stream();
        }

        // Consider only property assertions
        Set<IRI> aURIs = Sets.newHashSet();
        if (mOpType.equals(TermType.FACT_PROPERTY_ASSERTION)) {
            aURIs.addAll(ReasoningOperatorUtils.getObjectProperties(mKB));
            aURIs.addAll(ReasoningOperatorUtils.getDataProperties(mKB));
            aURIs.addAll(ReasoningOperatorUtils.getAnnotationProperties(mKB));
            aURIs.add(RDF.TYPE);
        }
        // Each IRI is registered with the mappings to obtain an index, because the scan needs the
        // constant's index as well as its value.
        return aURIs.stream().map(theURI -> Expressions.constant(theURI, getMappings().add(theURI)));
    }
}
