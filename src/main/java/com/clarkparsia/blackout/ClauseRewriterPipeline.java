/*
 * Each stage is an inner class that reads its own switch from the options passed to rewrite. It
 * either returns the set unchanged or delegates to Optimizer or Saturator. The non-static stages
 * use the pipeline's clausification result, knowledge base and EmptyTermChecker. The checker is
 * held by reference, so a predicate checker installed on it later affects later runs. The
 * empty-EDB pruner appears twice: before saturation, and again after views are introduced.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.common.base.Options;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Rewrites a set of clauses by passing it through a fixed sequence of rewriters: pruning, saturation, unfolding,
 * condensation, view introduction and sorting. Most steps can be switched on or off through the rewriter options.
 * </p>
 *
 * @see Clause
 */
final class ClauseRewriterPipeline implements ClauseRewriter {

    /**
     * Class logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ClauseRewriterPipeline.class);

    /**
     * The knowledge base of the clausification result.
     */
    private final KnowledgeBase mKB;

    /**
     * The clausification result for the current knowledge base.
     */
    private final ClausificationResult mClausificationResult;

    /**
     * The oracle used to determine if the extensional database is empty
     * for a given predicate.
     */
    private final EmptyTermChecker mOracle;

    /**
     * The rewriters applied in order, each to the output of the previous one.
     */
    private final ClauseRewriter[] mPipeline = new ClauseRewriter[]{
            new DependencyGraphPruner(),
            new EmptyEDBPruner(),
            new RedundantAtomPruner(),
            new SaturationClauseRewriter(),
            new UnfoldingClauseRewriter(),
            new CondensationClauseRewriter(),
            new ViewClauseRewriter(),
            new EmptyEDBPruner(),
            new Sorter()
    };

    /**
     * Creates the pipeline.
     *
     * @param theClausificationResult The clausification of the knowledge base
     * @param theEmptyTermChecker     The checker for empty predicates
     */
    ClauseRewriterPipeline(ClausificationResult theClausificationResult, EmptyTermChecker theEmptyTermChecker) {
        mClausificationResult = theClausificationResult;
        mOracle = theEmptyTermChecker;
        mKB = theClausificationResult.getKnowledgeBase();
    }

    /**
     * Threads the set through the stages in array order, passing the same options to every stage.
     * A stage may return its input itself or a new set.
     */
    public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
        Set<Clause> aResult = theClauses;
        for (ClauseRewriter aRewriter : mPipeline) {
            aResult = aRewriter.rewrite(aResult, theOptions);
        }
        return aResult;
    }

    private static class Sorter implements ClauseRewriter {

        @Override
        public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // When sorting is off, the set keeps whatever iteration order the earlier stages
            // produced.
            if (!theOptions.get(RewriterOptions.SORT_RESULT)) {
                return theClauses;
            }
            // Copying into a LinkedHashSet keeps the orderCompound order when callers iterate the
            // result.
            return Sets.newLinkedHashSet(ClauseUtilities.orderCompound().immutableSortedCopy(theClauses));
        }

    }

    private class DependencyGraphPruner implements ClauseRewriter {

        @Override
        public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // Without the dependency-graph optimization, every knowledge-base clause is appended
            // after the query clauses, so later stages see the whole rule set. The expected size
            // is the query count plus the knowledge-base size.
            if (!theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
                LinkedHashSet<Clause> aResult = Sets.newLinkedHashSetWithExpectedSize(theClauses.size() + mClausificationResult.size());
                aResult.addAll(theClauses);
                Iterables.addAll(aResult, mClausificationResult.getClauses());
                return aResult;
            }
            return Optimizer.pruneWithDependencyGraph(theClauses, mClausificationResult);
        }

    }

    private class EmptyEDBPruner implements ClauseRewriter {

        @Override
        public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            if (!theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
                return theClauses;
            }
            return Optimizer.pruneEmptyEDBs(theClauses, mOracle);
        }

    }

    private class RedundantAtomPruner implements ClauseRewriter {

        @Override
        public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            if (!theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION)) {
                return theClauses;
            }
            return Optimizer.pruneRedundantAtoms(theClauses, mKB);
        }

    }

    private class SaturationClauseRewriter implements ClauseRewriter {

        @Override
        public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // Saturation always runs; only its timeout comes from the options.
            return Saturator.saturate(theClauses, new SelectionFunctionSaturate(), mOracle, mKB,
                    theOptions.get(RewriterOptions.SATURATION_TIMEOUT),
                    theOptions);
        }

    }

    private class UnfoldingClauseRewriter implements ClauseRewriter {

        @Override
        public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // Unfolding always runs; this stage checks no switch of its own.
            return Saturator.unfoldGreedily(theClauses, mOracle, mKB, theOptions);
        }

    }

    private static class CondensationClauseRewriter implements ClauseRewriter {

        @Override
        public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // Condensation always runs, limited by the condensation timeout option.
            return Optimizer.condensate(theClauses, theOptions.get(RewriterOptions.CONDENSATION_TIMEOUT));
        }

    }

    private static class ViewClauseRewriter implements ClauseRewriter {

        @Override
        public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions) throws IllegalRewritingException {
            // Works in two passes. The first pass collects IDB names from every non-query head and
            // adds one bridging clause per unary or binary IDB head, view(P(v0[,v1])) <-
            // P(v0[,v1]). The second pass rewrites every input clause so that IDB atoms become
            // views. Bridging clauses come first in the result.
            LinkedHashSet<Clause> result = Sets.newLinkedHashSet();
            Set<String> IDBs = Sets.newHashSet();
            for (Clause clause : theClauses) {
                Term head = clause.getHead();
                // Query heads are not recorded as IDBs. Their predicate therefore stays unchanged
                // in the second pass, and no bridging clause is made for them.
                if (head.mType == TermType.QUERY_HEAD) {
                    continue;
                }
                IDBs.add(head.getName());
                // Auxiliary class assertion heads still count as IDBs, so their atoms become
                // views, but they get no bridging clause.
                if (head.mType == TermType.AUXILIARY_CLASS_ASSERTION) {
                    continue;
                }
                Term headWithVariables = null;
                if (head.getArity() == 1) {
                    headWithVariables = TermFactory.atom(head.getName(), head.getType(), TermFactory.variable(0));
                }
                else if (head.getArity() == 2) {
                    headWithVariables = TermFactory.atom(head.getName(), head.getType(), TermFactory.variable(0), TermFactory.variable(1));
                }
                // A head with arity other than 1 or 2 gets no bridging clause, although atoms of
                // its predicate still become views in the second pass.
                if (headWithVariables != null) {
                    Term view = getViewAtom(headWithVariables);
                    result.add(ClauseBuilder.newClause().original(head).head(view).body(headWithVariables).buildClause());
                }
            }
            for (Clause clause : theClauses) {
                result.add(introduceViews(clause, IDBs));
            }
            return result;
        }


        private ViewAtom getViewAtom(Term theTerm) {
            return TermFactory.view(theTerm);
        }

        private Clause introduceViews(Clause theClause, Set<String> theIDBs) {
            Term head = theClause.getHead();
            Term newHead = head;
            // Matching is by predicate name only, so every atom of an IDB predicate is replaced
            // whatever its arguments. For example, with IDBs {P} and a query head q, q(x) <- P(x)
            // ^ R(x) becomes q(x) <- view(P(x)) ^ R(x).
            if (theIDBs.contains(head.getName())) {
                newHead = getViewAtom(head);
            }
            List<Term> newBodyAtoms = Lists.newArrayList();
            for (Term bodyAtom : theClause.getBody()) {
                if (theIDBs.contains(bodyAtom.getName())) {
                    Term newBodyAtom = getViewAtom(bodyAtom);
                    newBodyAtoms.add(newBodyAtom);
                }
                else {
                    newBodyAtoms.add(bodyAtom);
                }
            }
            return ClauseBuilder.newClause().original(theClause).head(newHead).body(newBodyAtoms).buildClause();
        }

    }

}
