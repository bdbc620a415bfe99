/*
 * Translates one rewritten rule clause into a single plan tree. The public transform resets the
 * per-clause term cache and rebuilds the head-to-distinguished-variable map, then converts each
 * body atom through AtomToPlanNode, which receives this object at construction. Ordinary atoms are
 * joined into one scope builder, while built-in and inequality atoms are set aside for
 * finalizeNode. finalizeNode turns those into bind nodes and one filter, adds head arguments the
 * body does not bind, joins grouped bind nodes and collapses the scope. variable relies on the map
 * that the public transform sets, so that method must run first for each clause.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.EmptyPredicateChecker;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.BindPlanNode.BindPlanNodeBuilder;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.ScopeNode.ScopeNodeBuilder;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.optimizer.ScopeCollapse;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.stardog.stark.Literal;
import com.stardog.stark.Value;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class QueryToPlanNode {
    final RewritingToPlanNodeContext mState;

    final RewritingResult mRewritingResult;

    final List<QueryTerm> mDistinguishedVariables;

    final ScopedDataset mActiveGraph;

    final QueryTerm mContextVar;

    private final AtomToPlanNode mAtomToPlanNode;

    private final EmptyPredicateChecker mEmptyChecker;
    
    /**
     * Maps head terms of the current clause to the distinguished query variables; rebuilt by each
     * call to the public transform.
     */
    private Map<Term, QueryTerm> mDistinguishedTermMap;

    /**
     * Per-clause cache, cleared at the start of the public transform, so that every occurrence of
     * one term within a clause resolves to the same QueryTerm; this shared variable is what makes
     * joined atoms connect.
     */
    private Map<Term, QueryTerm> mVariableCacheForTerms;
    


    QueryToPlanNode(RewritingToPlanNodeContext theState, List<QueryTerm> theDistinguishedVariables, ScopedDataset theActiveGraph, QueryTerm theContextVar, RewritingResult theRewritingResult, EmptyPredicateChecker theEmptyChecker) {
        mState = theState;
        mVariableCacheForTerms = Maps.newHashMap();
        mDistinguishedVariables = theDistinguishedVariables;
        mActiveGraph = theActiveGraph;
        mRewritingResult = theRewritingResult;
        mContextVar = theContextVar;
        mAtomToPlanNode = new AtomToPlanNode(this);
        // A null checker is replaced by one that reports no predicate as empty, so isEmpty never
        // has to test for null.
        mEmptyChecker = theEmptyChecker != null ? theEmptyChecker : thePred -> false;
    }

    public boolean isEmpty(Term theTerm) {
        return mEmptyChecker.isEmpty(theTerm.getName());
    }

    public ScopedDataset getScopedActiveGraph() {
        return mActiveGraph;
    }

    public PlanNode transform(Clause theClause) throws StardogException {
        mVariableCacheForTerms.clear();
        mDistinguishedTermMap = RewritingToPlanNodeUtils.computeDistinguishedTermMap(theClause.getHead(),mDistinguishedVariables);
        return transform(theClause, true, Collections.<String>emptySet());
    }

    /**
     * theNotToUnfold is passed unchanged to every atom conversion; dealWithUnsafe controls whether
     * head arguments not bound by the body get a plan of their own.
     */
    PlanNode transform(Clause theQuery, final boolean dealWithUnsafe, final Set<String> theNotToUnfold) throws StardogException {
        // Collects every argument seen in the body, so that finalizeNode can find head arguments
        // that no body atom binds.
        final Set<Term> usedBodyTerms = Sets.newHashSet();
        final Set<PlanNode> swrlBuiltInPlanNodes = Sets.newHashSet();

        // If we have no body, and no arguments, then it is a fact, so they should all be terms.
        // We construct a planNode to get a SPARQL "true" query, that returns an empty solution.
        // That should be enough to signal to the other recursive nodes that they should produce
        // the cross product of the result set with it.
        if (theQuery.getBody().size() == 0 && theQuery.getHead().getArguments().size() == 0) {
            return PlanNodes.singleton();
        }

        ScopeNodeBuilder aBuilder = PlanNodes.scope();

        for (Term bodyAtom : theQuery.getBody()) {
            PlanNode aPlanNode = mAtomToPlanNode.transform(bodyAtom, theQuery, theNotToUnfold);
            // A single Empty atom makes the whole conjunction empty, so it is returned at once and
            // the remaining atoms are never converted.
            if (aPlanNode.getType() == PlanNodeType.Empty) {
                return aPlanNode;
            }

            // Built-in and inequality atoms are not joined directly; finalizeNode turns them into
            // bind nodes or filter constraints.
            if (bodyAtom.getType() == TermType.SWRL_BUILTIN || bodyAtom.getType() == TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION) {
                swrlBuiltInPlanNodes.add(aPlanNode);
            }
            else {
                aBuilder.join(aPlanNode);
            }

            usedBodyTerms.addAll(Sets.newHashSet(bodyAtom.getArguments()));
        }
        return finalizeNode(theQuery, aBuilder, usedBodyTerms, swrlBuiltInPlanNodes, dealWithUnsafe);
    }

    private PlanNode finalizeNode(Clause theQuery, ScopeNodeBuilder theBuilder, Set<Term> theUsedBodyTerms, Set<PlanNode> theSWRLBuiltInPlanNodes, boolean dealWithUnsafe) throws StardogException {
        Set<BindPlanNode> bindPlanNodes = Sets.newHashSet();
        Expression filterConditions = null;

        // Yields null when no head variable repeats, so nothing is added in that case.
        BindPlanNode aBindPlanNodeForRepeatedHeadVariables = RewritingToPlanNodeUtils.getBindNodesForHead(theQuery.getHead(), mDistinguishedVariables);
        if(aBindPlanNodeForRepeatedHeadVariables!=null)
            bindPlanNodes.add(aBindPlanNodeForRepeatedHeadVariables);

        for (PlanNode aPlanNode : theSWRLBuiltInPlanNodes) {
            if (aPlanNode.getType() == PlanNodeType.Bind) {
                bindPlanNodes.add((BindPlanNode) aPlanNode);
            }
            else if (aPlanNode.getType() == PlanNodeType.Scope) {
                // A Scope node from a built-in is taken to carry a filter: its bind expressions
                // become bind nodes, and its constraint is combined with AND, so constraints c1
                // and c2 from two such nodes give and(c1, c2).
                FilterPlanNode swrlFilter = (FilterPlanNode)((ScopeNode) aPlanNode).toBuilder().getFilter().get();
                bindPlanNodes.addAll(RewritingToPlanNodeUtils.extractBindNodes(swrlFilter));
                filterConditions = filterConditions == null
                    ? swrlFilter.getConstraint()
                    : Expressions.and(filterConditions, swrlFilter.toBuilder().getConstraint());
            }
        }

        if (dealWithUnsafe) {
            processUnsafeHeadArgsAndConstants(theBuilder, theUsedBodyTerms, theQuery.getHead());
        }

        processBindNodes(theBuilder, bindPlanNodes);

        // The filter wraps the whole scope so that its constraints see the bindings of every
        // joined atom.
        return filterConditions == null
               ? ScopeCollapse.collapse(theBuilder.build())
               : ScopeCollapse.collapse(PlanNodes.filter().arg(theBuilder.build()).constraint(filterConditions).build());
    }

    /**
     * Walks head arguments by position. Individuals are always handled, and so is any argument
     * missing from the body. An unbound variable is joined with a top node over the active graph.
     * A constant is bound to the distinguished variable at the same position over a singleton.
     * Example: for head A(x, :b) with body B(x), :b sits at index 1, so
     * mDistinguishedVariables.get(1) is bound to the constant for :b.
     */
    private void processUnsafeHeadArgsAndConstants(ScopeNodeBuilder theBuilder, Set<Term> theUsedBodyTerms, Term theHead) throws StardogException {
        int aIndex = 0;
        for (Term arg : theHead.getArguments()) {
            if (arg.getType().equals(TermType.INDIVIDUAL) || !theUsedBodyTerms.contains(arg)) {
                QueryTerm aSubj = variable(aIndex, arg);

                if (arg.getType() == TermType.VARIABLE) {
                    theBuilder.join(HybridReasoningPlanNode.top(aSubj, mContextVar, mActiveGraph));
                }
                else {
                    int varName = mDistinguishedVariables.get(aIndex).getName();
                    BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
                    aBindBuilder.bindTo(varName, aSubj);
                    aBindBuilder.arg(PlanNodes.singleton());
                    theBuilder.join(aBindBuilder.build());
                }

            }
            aIndex++;
        }
    }

    /**
     * Bind nodes are grouped by PathFinder into paths, and each path is merged into one node that
     * is joined into the scope.
     */
    private void processBindNodes(ScopeNodeBuilder theBuilder, Set<BindPlanNode> theBindPlanNodes) throws StardogException {
        if (!theBindPlanNodes.isEmpty()) {
            // Group the bind nodes into connected components. We can then combine the components
            // to create larger bind nodes.
            Set<List<BindPlanNode>> paths = PathFinder.paths(PathFinder.graph(theBindPlanNodes));
            for (List<BindPlanNode> path : paths) {
                theBuilder.join(RewritingToPlanNodeUtils.getNodeFromPath(path, theBuilder));
            }
        }
    }

    /**
     * Always allocates a fresh variable; the result is not cached against any term.
     */
    QueryTerm newVariable() {
        return mState.getPlanVarInfoBuilder().getNewVariable();
    }

    QueryTerm type() {
        return Expressions.constant(RDF.TYPE, mState.getDictionary().getID(RDF.TYPE));
    }

    /**
     * Delegates with index -1.
     */
    QueryTerm variable(Term theTerm) throws StardogException {
        return variable(-1, theTerm);
    }

    /**
     * Checks the cache first. A variable found in the head map is returned as the distinguished
     * variable, uncached, and a name of -1 there is treated as an illegal state. Any other
     * variable gets a fresh plan variable, cached so that later occurrences share it. IRI-like and
     * anonymous terms are added to the dictionary, so unseen values receive an ID. Literals are
     * only looked up with getID. Any other term type raises StardogException.
     */
    QueryTerm variable(int theIndex, Term theTerm) throws StardogException {
        QueryTerm var = mVariableCacheForTerms.get(theTerm);
        
        if(var != null) return var;

        if (theTerm.getType() == TermType.VARIABLE) {
        	int aName = -1;
        	QueryTerm aOriginalVariable = mDistinguishedTermMap.get(theTerm);
        	
        	if(aOriginalVariable != null) {
        		aName = aOriginalVariable.getName();
        		if(aName == -1)
        			throw new IllegalStateException();
        		return aOriginalVariable;
        	} else {
        	    aName = mState.getPlanVarInfoBuilder().getNewVariable().getName();
    	        QueryTerm newVar = Expressions.variable(aName);
    	        mVariableCacheForTerms.put(theTerm, newVar);
    	        
    	        return newVar;
        	}
        }
        else {
            if (theTerm.getType() == TermType.INDIVIDUAL || theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL || theTerm.getType() == TermType.PROPERTY_ASSERTION || theTerm.getType() == TermType.CLASS_ASSERTION || theTerm.getType() == TermType.META_PROPERTY
                || theTerm.getType() == TermType.CLASS_CONSTANT || theTerm.getType() == TermType.PROPERTY_CONSTANT || theTerm.getType() == TermType.DATATYPE_CONSTANT || theTerm.getType() == TermType.VIEW) {
                String aClsURI = theTerm.getName();
                Value aValue = theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL ? Values.bnode(aClsURI) : Values.iri(aClsURI);
                long aIdx = mState.getDictionary().add(aValue);
                QueryTerm newVar = Expressions.constant(aValue, aIdx);
                mVariableCacheForTerms.put(theTerm, newVar);
                
                return newVar;
            }
            else if (theTerm.getType() == TermType.LITERAL) {
                Literal aLiteral = BlackoutEvalUtils.createLiteral((com.clarkparsia.blackout.Literal) theTerm);
                long aIdx = mState.getDictionary().getID(aLiteral);
                QueryTerm newVar = Expressions.constant(aLiteral, aIdx);
                mVariableCacheForTerms.put(theTerm, newVar);
                
                return newVar;
            }
            else {
                throw new StardogException("Unknown or unsupported Term type");
            }
        }
    }
}
