/*
 * Maintains a graph of plan nodes in which every variable shared by two nodes adds an edge
 * labelled with that variable. isConnected then tells whether all added nodes are linked through
 * shared variables.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.common.graph.GraphImpl;
import com.clarkparsia.common.graph.MarkableGraph;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.optimizer.OptimizerUtil;

public class JoinGraph {
    private MarkableGraph<PlanNode, Integer> graph;

    public JoinGraph() {
        graph = new MarkableGraph<PlanNode, Integer>(new GraphImpl<PlanNode, Integer>());
    }

    public MarkableGraph<PlanNode, Integer> getGraph() {
        return graph;
    }

    public void addPlanNode(PlanNode node) {
        // Re-adding a node already present returns early, so its edges are never added twice.
        if (graph.getVertices().contains(node)) {
            return;
        }

        graph.addVertex(node);

        // The vertex set already contains the new node, which is skipped. Two nodes sharing two
        // variables get two edges.
        for (PlanNode currNode : graph.getVertices()) {
            if (currNode == node) {
                continue;
            }

            for (int commonVar : OptimizerUtil.getCommonVars(node, currNode)) {
                graph.addEdge(commonVar, currNode, node);
            }
        }
    }

    public void removePlanNode(PlanNode node) {
        graph.removeVertex(node);
    }

    public boolean isConnected() {
        return graph.isConnected();
    }
}
