package com.clarkparsia.stardog.plan.filter;

/**
 * <p>An interface for value providers that can take two inputs.</p>
 *
 *
 */

public interface BinaryValueProvider extends ValueProvider {
	/**
	 * Set the first argument <code>ValueProvider</code> for this function to the given <code>ValueProvider</code>.
	 * 
	 * @param first
	 */
	public void setFirstArg(ValueProvider first);
	
	/**
	 * Set the second argument ValueProvider for this function. In AbstractBinaryValueProvider, the
	 * previous second argument loses its parent link and the new one gets this provider as parent.
	 */
	public void setSecondArg(ValueProvider second);
	
	
	/**
	 * @return the value provider assigned to be the first
	 */
	public ValueProvider getFirstArg();
	
	/**
	 * @return the value provider assigned to be the second
	 */
	public ValueProvider getSecondArg();
}
