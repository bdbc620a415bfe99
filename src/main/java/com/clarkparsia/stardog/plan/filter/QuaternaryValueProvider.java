/*
 * Declares ordered get and set access for four argument providers of an expression node, extending
 * ValueProvider directly rather than a binary or ternary form.
 */
package com.clarkparsia.stardog.plan.filter;

/**
 * An expression value that has four arguments
 */
public interface QuaternaryValueProvider extends ValueProvider {
	public void setFirstArg(ValueProvider theArg);
	
	public void setSecondArg(ValueProvider theArg);
	
	public ValueProvider getFirstArg();

	public ValueProvider getSecondArg();
	
	public void setThirdArg(ValueProvider theArg);
	
	public ValueProvider getThirdArg();
	
	public void setFourthArg(ValueProvider theArg);
	
	public ValueProvider getFourthArg();	
}
