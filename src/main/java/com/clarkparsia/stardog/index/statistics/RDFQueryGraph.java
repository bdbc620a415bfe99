/*
 * Represents a basic graph pattern as a directed graph whose vertices are variables and whose
 * edges are scan nodes running from a pattern's subject to its object. A star subgraph is then the
 * set of patterns leaving one vertex, and these are returned largest first.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.common.graph.DirectedGraph;
import com.clarkparsia.common.graph.DirectedGraphImpl;
import com.clarkparsia.common.graph.Edge;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * A graph representation of a BGP SPARQL query.
 * </p>
 */

public class RDFQueryGraph {

	private DirectedGraph<Variable, ScanNode> graph = null;
	
	public RDFQueryGraph() {
		graph = new DirectedGraphImpl<Variable, ScanNode>();
	}
	
	public RDFQueryGraph(Iterable<ScanNode> tpStrategy) {
		this();
		for(ScanNode node : tpStrategy) {
			addTriplePattern(node);
		}
	}
	
	public DirectedGraph<Variable, ScanNode> getGraph() {
		return graph;
	}

	public void addTriplePattern(ScanNode tp) {
		// The scan node is the edge label, which is how getSubjectStarSubgraphs recovers the
		// patterns from a vertex's outgoing edges.
		graph.addEdge(tp, tp.getSubject(), tp.getObject());
	}

	/**
	 * Make a list of ScanNodes that comprise each subject star subgraph.
	 * 
	 * @return a list of ScanNodes comprising each star subgraph
	 */
	public List<ScanNode[]> getSubjectStarSubgraphs() {
		List<ScanNode[]> subgraphs = Lists.newArrayList();
		for(Variable vertex : graph.getVertices()) {
			Collection<Edge<Variable, ScanNode>> edges = graph.getOutgoingEdges(vertex);
			// A vertex that only appears as an object has no outgoing edges and yields no star.
			if(edges.isEmpty() == false) {
				int idx = 0;
				ScanNode[] nodes = new ScanNode[edges.size()];
				for(Edge<Variable, ScanNode> edge : edges) {
					ScanNode node = edge.getLabel();
					nodes[idx++] = node;
				}
				subgraphs.add(nodes);
			}
		}
		Collections.sort(subgraphs, new Comparator<ScanNode[]>() {
			@Override
			public int compare(ScanNode[] arg0, ScanNode[] arg1) {
				// Sorts by descending size, so stars of sizes 1, 3, 2 come out as 3, 2, 1; the
				// sort is stable, so equal sizes keep the vertex iteration order.
				return arg1.length - arg0.length;
			}
			
		});
		return subgraphs;
	}
		
}
