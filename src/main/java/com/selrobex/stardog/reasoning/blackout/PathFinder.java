/*
 * Builds a dependency graph among bind plan nodes and turns it into ordered lists of nodes. graph
 * links a node to each other node whose first binding expression reads the first node's first
 * assured variable. paths walks from each root to the leaves with completePaths, groups the
 * finished walks by their last vertex and merges each group into one list through
 * consolidatePathsPerRoot. In each merged list, vertices are ordered by the deepest position they
 * take within their group.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.expr.CollectVariables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds all paths in a graph.
 *
 */
public class PathFinder {

    /**
     * A single label is shared by all edges, so the graph records only which pairs are connected.
     */
    private static final String EDGE = "edge";

    /**
     * Creates a graph from the given BindPlanNodes where one node is a consequent of another
     * if the output variable of the former is used in the input expression of the latter.
     */
    public static DirectedGraph<BindPlanNode, String> graph(Set<BindPlanNode> theBindPlanNodes) {
        DirectedGraphImpl<BindPlanNode, String> result = new DirectedGraphImpl<BindPlanNode, String>();
        // Compares every ordered pair of distinct nodes, which takes quadratic time. A node's
        // output is the first of its assured variables, so an empty set makes next() throw; its
        // inputs are the variables of the expression in its first binding entry.
        for(BindPlanNode antecedent : theBindPlanNodes) {
            result.addVertex(antecedent);
            Integer antecedentOutput = antecedent.getAssuredVars().iterator().next();
            for(BindPlanNode consequent : theBindPlanNodes) {
                if(!antecedent.equals(consequent)) {
                    Set<Integer> consequentInputs = CollectVariables.vars((Expression) consequent.getBindings().entrySet().iterator().next().getValue());
                    // The edge means the consequent reads the antecedent's output; for example, a
                    // node assuring ?a points to a node that binds ?b to an expression over ?a.
                    if(consequentInputs.contains(antecedentOutput)) {
                        result.addEdge(EDGE, antecedent, consequent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the paths from roots to leaves of {@code theGraph}, merged per leaf.
     *
     * @throws IllegalStateException if the graph contains cycles
     */
    public static <T,R> Set<List<T>> paths(DirectedGraph<T,R> theGraph) throws IllegalStateException {
        Set<List<T>> paths = Sets.newHashSet();
        Set<List<T>> rootPaths = Sets.newHashSet();
        // A lone vertex is returned as a one-element path without looking at its edges.
        if(theGraph.getVertices().size() == 1) {
            Set<List<T>> result = Sets.newHashSet();
            result.add(Lists.newArrayList(theGraph.getVertices()));
            return result;
        }
        // Each root seeds a one-element path, which completePaths extends to the leaves.
        for(T root: theGraph.getRoots()) {
            rootPaths.add(Lists.newArrayList(root));
        }
        paths = completePaths(rootPaths, theGraph);
        Map<T, Set<List<T>>> pathMap = Maps.newHashMap();
        Set<T> consideredNodes = Sets.newHashSet();
        // Groups the completed paths by their final vertex and records every vertex that appears
        // on some path.
        for(List<T> path : paths) {
            T lastElement = path.get(path.size()-1);
            Set<List<T>> pathsOfLastElement = pathMap.get(lastElement);
            if(pathsOfLastElement == null) {
                pathsOfLastElement = Sets.newHashSet();
                pathsOfLastElement.add(path);
            } else {
                pathsOfLastElement.add(path);
            }
            pathMap.put(lastElement, pathsOfLastElement);
            consideredNodes.addAll(path);
        }
        // A vertex that lies on no completed path either had its walks dropped by completePaths on
        // meeting a repeated vertex or was never reached from a root; either way the graph is
        // rejected.
        if(!consideredNodes.equals(theGraph.getVertices())) {
            throw new IllegalStateException("The graph " + theGraph + " contains cycles.");
        }
        return consolidatePathsPerRoot(pathMap);
    }

    /**
     * Merges each key's paths into one list. Indices are visited from the deepest down to 0, and a
     * vertex is kept at the first, and so deepest, index where it appears; reversing then puts
     * shallower vertices first. For paths [A,B,D] and [C,D] ending at D, the order is D, B, then A
     * and C in set order, which reverses to A and C, then B, then D.
     */
    public static <T, R> Set<List<T>> consolidatePathsPerRoot(Map<T, Set<List<T>>> theMap) {
        Set<List<T>> result = Sets.newHashSet(); // the new paths
        for(T root : theMap.keySet()) { // for each key
            int maxsize = 0; // find the longest
            Set<List<T>> rootPaths = theMap.get(root);
            for(List<T> path : rootPaths) {
                if(path.size()>maxsize) {
                    maxsize=path.size();
                }
            }
            LinkedHashSet<T> linkedSet = Sets.newLinkedHashSet();
            // maxsize becomes the last valid index of the longest path.
            --maxsize;
            for(int i=maxsize; i>=0; --i) {
                for(java.util.List<T> path : rootPaths) {
                    if(path.size()>i) {
                        linkedSet.add(path.get(i));
                    }
                }
            }
            result.add(Lists.reverse(Lists.newArrayList(linkedSet)));
        }
        return result;
    }

    /**
     * Extends each path by every child of its last vertex and recurses until every path ends at a
     * vertex with no outgoing edges.
     */
    private static <T,R> Set<List<T>> completePaths(Set<List<T>> thePaths, DirectedGraph<T,R> theGraph) {
        Set<List<T>> result = Sets.newHashSet();
        for(List<T> path : thePaths) {
            Set<T> children = children(path.get(path.size()-1), theGraph);
            if(children.isEmpty()) {
                result.add(path);
            } else {
                Set<List<T>> newPaths = Sets.newHashSet();
                for(T child : children) {
                    List<T> newPath = copy(path);
                    // a child already on the path means a cycle
                    if(newPath.contains(child)) {
                        // Clearing drops every path this call has already collected, not just the
                        // looping one; results from sibling calls higher up are kept.
                        result.clear();
                        return result;
                    }
                    newPath.add(child);
                    newPaths.add(newPath);
                }
                result.addAll(completePaths(newPaths, theGraph));
            }
        }
        return result;
    }


    /**
     * Collects the end vertices of the node's outgoing edges, with duplicates merged by the set.
     */
    private static <T,R>  Set<T> children(T theNode, DirectedGraph<T,R> theGraph) {
        Set<T> result = Sets.newHashSet();
        for(Edge<T, R> edge : theGraph.getOutgoingEdges(theNode)) {
            result.add(edge.getEnd());
        }
        return result;
    }

    /**
     * Shallow copy, so each branch in completePaths extends its own list without changing its
     * siblings' lists.
     */
    private static <T> List<T> copy(List<T> theList) {
        List<T> result = Lists.newArrayList();
        for(T element : theList) {
            result.add(element);
        }
        return result;
    }
}
