/*
 * Plan node for a property function call; PlanVarInfo records its unbound subjects and objects as
 * subject and object variables but does not collect its context.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.URI;

public interface PropertyFunctionPlanNode extends PlanNode {
	URI getURI();
	
	ImmutableList<Variable> getObjects();
	
	ImmutableList<Variable> getSubjects();

	Variable getContext();

	long[] getNamedGraphs();
	
	PropertyFunctionNodeBuilder toBuilder();
	
	PropertyFunctionPlanNode copy();
}
