package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.plan.MultiplexingProjection;

/**
 * <p>Common interface for all projection operators</p>
 * 
 */
public interface ProjectionOperator extends SolutionModifier, UnaryOperator {

	/**
	 * <p>Returns the projection used by this operator</p>
	 * 
	 * @return the projection used by this operator
	 */
	public MultiplexingProjection getProjection();
}
