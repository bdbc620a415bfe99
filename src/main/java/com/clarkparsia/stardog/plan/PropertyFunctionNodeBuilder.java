/*
 * Builds property function nodes; subjects and objects get the expanded rdf list members, or one
 * element when the argument is a constant or not a list.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;

import java.util.List;

public interface PropertyFunctionNodeBuilder extends PlanNodeBuilder<PropertyFunctionPlanNode> {
	PropertyFunctionNodeBuilder activeGraph(long[] graph);

	PropertyFunctionNodeBuilder context(Variable c);
	
	PropertyFunctionNodeBuilder subjects(List<Variable> subject);
	
	PropertyFunctionNodeBuilder objects(List<Variable> object);
}
