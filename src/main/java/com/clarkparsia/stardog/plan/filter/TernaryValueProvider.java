/*
 * Adds a third argument slot to the binary argument contract. The first and second accessors are
 * redeclared with the same signatures they inherit.
 */
package com.clarkparsia.stardog.plan.filter;

/**
 * An expression value that has three arguments
 */
public interface TernaryValueProvider extends BinaryValueProvider {
	
	@Override
	public void setFirstArg(ValueProvider theArg);
	
	@Override
	public void setSecondArg(ValueProvider theArg);
	
	@Override
	public ValueProvider getFirstArg();

	@Override
	public ValueProvider getSecondArg();
	
	public void setThirdArg(ValueProvider theArg);
	
	public ValueProvider getThirdArg();		
}
