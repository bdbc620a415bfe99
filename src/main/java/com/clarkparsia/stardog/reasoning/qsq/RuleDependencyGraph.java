/*
 * Holds a set of clauses and, once initialized, indexes them by head key and finds the heads that
 * depend on themselves, directly or through a cycle. initialize must run before getRulesForHead,
 * isIntensional or isCyclic, because the index and the cyclic set stay null until then. It also
 * replaces the clauses with the output of two unfolding passes that use the oracle, so iteration
 * afterwards yields the unfolded set. Heads are keyed by name and term type, so the same name with
 * different types counts as separate heads.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.algorithms.graph.DirectedGraph;
import com.clarkparsia.algorithms.graph.GraphNode;
import com.clarkparsia.algorithms.graph.StronglyConnectedComponents;
import com.clarkparsia.blackout.BlackoutFactory;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.DataOracle;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleDependencyGraph implements Iterable<Clause> {

    private static final Logger LOG = LoggerFactory.getLogger(RuleDependencyGraph.class);

    private Set<Clause> clauses;
    private DataOracle oracle;
    private Map<String, Set<Clause>> rulesByHead;
    private Set<String> cyclicHeads;

    public RuleDependencyGraph(Set<Clause> theClauses) {
        clauses = theClauses;
    }

    /**
     * The order matters: singletons are unfolded from the aux-unfolded set, and both indexes are
     * built from the final result.
     */
    void initialize(final DataOracle theOracle) {
        oracle = theOracle;

        clauses = BlackoutFactory.unfoldAux(clauses, oracle);
        logClauses("Unfold aux", clauses);

        clauses = BlackoutFactory.unfoldSingletons(clauses, oracle);
        logClauses("Unfold singletons", clauses);

        rulesByHead = indexByHead(clauses);
        cyclicHeads = findCyclicHeads(clauses);

        LOG.debug("Cycles:\n" + Joiner.on("\n").join(cyclicHeads));
    }

    private void logClauses(String name, Iterable<Clause> clauses) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(name + ":\n" + QSQUtil.formatClauses(QSQUtil.sortedCopy(clauses)));
        }
    }

    private Map<String, Set<Clause>> indexByHead(Iterable<Clause> clauses) {
        Map<String, Set<Clause>> result = Maps.newHashMap();
        for (Clause clause: clauses) {
            String name = headKey(clause.getHead());
            Set<Clause> sameNameClauses = result.get(name);
            if (sameNameClauses == null) {
                sameNameClauses = Sets.newHashSet();
                result.put(name, sameNameClauses);
            }
            sameNameClauses.add(clause);
        }
        return result;
    }



    private Set<String> findCyclicHeads(Iterable<Clause> theClauses) {
        Set<String> result = Sets.newHashSet();
        // Nodes are keyed by head key; each body term points from the clause head to the body
        // predicate it depends on.
        DirectedGraph<String> graph = new DirectedGraph();
        for (Clause clause : theClauses) {
            String head = headKey(clause.getHead());
            GraphNode vertex = graph.getNode(head);
            Term[] terms = clause.getBody();
            for (Term term : terms) {
                String key = headKey(term);
                // A direct self-reference is recorded here and gets no edge, so it is found
                // without the component search.
                if (head.equals(key)) {
                    // a rule that depends directly on its own head
                    result.add(head);
                } else {
                    // Body predicates get graph nodes even when no rule defines them.
                    vertex.addEdge(graph.getNode(key));
                }
            }
        }
        StronglyConnectedComponents finder = new StronglyConnectedComponents();
        Set<Set<GraphNode<String>>> strongComponents = finder.compute(graph);
        for (Set<GraphNode<String>> component : strongComponents) {
            // Only components of two or more nodes mean mutual recursion; for a <- b and b <- a
            // the component {a, b} marks both heads.
            if (component.size() > 1) {
                for (GraphNode<String> pred : component) {
                    result.addAll(pred.getElements());
                }
            }
        }
        return result;
    }

    private String headKey(Term theHead) {
        return theHead.getName() + "_" + theHead.getType();
    }

    public boolean isExtensional(AdornedTerm theTerm) {
        // Before initialize the oracle is null, so every term but a query head counts as
        // extensional; afterwards the oracle must also report the term as non-empty.
        return theTerm.getTerm().getType() != TermType.QUERY_HEAD &&
               (oracle == null || !oracle.isEmpty(theTerm.getTerm()));
    }

    public boolean isIntensional(AdornedTerm theTerm) {
        return !getRulesForHead(theTerm.getTerm()).isEmpty();
    }

    public boolean isCyclic(AdornedTerm theAdornedHead) {
        return cyclicHeads.contains(headKey(theAdornedHead.getTerm()));
    }

    public Set<Clause> getRulesForHead(Term theHead) {
        Set<Clause> result = rulesByHead.get(headKey(theHead));
        // An unknown head yields an empty immutable set, so isIntensional returns false for it.
        return result != null ? result : ImmutableSet.<Clause>of();
    }

    @Override
    public Iterator<Clause> iterator() {
        return clauses.iterator();
    }
}
