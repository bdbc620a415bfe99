package com.clarkparsia.stardog.index;

/**
 * This indicates an object is within a particular context (i.e. graph).
 */
public interface SupportsContext {

	/**
	 * If {@link #hasContext()} returns true, then this method will return
	 * an integer value which uniquely identifies the context for this object.
	 * 
	 */
	long getContext();

	/**
	 * Returns true if this element belongs to a particular context in a graph, false
	 * otherwise
	 */
	boolean hasContext();
}
