package com.clarkparsia.stardog.plan.filter;

/**
 * Interface having a single sub-ValueProvider
 */
public interface UnaryValueProvider extends ValueProvider {
	
	/**
	 * This is the single-argument counterpart to the binary, ternary and n-ary providers.
	 */
	public void setArg(ValueProvider theArg);
	
	public ValueProvider getArg();
}
