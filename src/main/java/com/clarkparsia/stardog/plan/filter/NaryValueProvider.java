package com.clarkparsia.stardog.plan.filter;

import java.util.List;

/**
 * ValueProvider having an arbitrary number of arguments
 */
public interface NaryValueProvider extends ValueProvider {
	
	/**
	 * Set the arguments on this node
	 * 
	 * @param theArguments the arguments
	 */
	public void setArgs(List<ValueProvider> theArguments);
	
	/**
	 * Set the argument on this node
	 * 
	 * @param theNode the argument value provider
	 * @param theIndex the argument index
	 */
	public void setArg(ValueProvider theNode, int theIndex);
	
	/**
	 * Get the arguments of this node
	 * 
	 * @return the arguments
	 */
	public List<ValueProvider> getArgs();
	
}
