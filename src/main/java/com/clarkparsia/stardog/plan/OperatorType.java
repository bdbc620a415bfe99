package com.clarkparsia.stardog.plan;

/**
 * <p>Operator type for determining plan node type</p>
 */
public enum OperatorType {
	/**
	 * Each node's getType returns one of these; filter nodes return Filter.
	 */
	Join,
	Scan,
	Union,
	Filter,
	Order,
	Singleton,
	Empty,
	Sort,
	Scope,
	Materialisation,
	Bind,
	Group,
	Values,
	Minus,
	PropertyPath,
	PropertyFunction,
	Slice, Distinct, Reduced, Projection, Reasoning
}
