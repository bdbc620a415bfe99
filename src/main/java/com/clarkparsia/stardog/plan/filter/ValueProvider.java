package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.common.base.Copyable;

import org.openrdf.model.Value;

/**
 * ValueProvider Interface for Functions evaluation. The value returned is valid results may be null
 */
public interface ValueProvider extends Copyable<ValueProvider> {
	
	public void accept(ValueProviderVisitor theVisitor);
	
	/**
	 * Together with setParent, this is the link that replaceWith uses to reach the node holding
	 * this one.
	 */
	public ValueProvider getParent();
	
	public void setParent(ValueProvider theParent);
	
	/**
	 * Per the interface description, null can be a valid result. Failures are thrown as
	 * ValueProviderException instead.
	 */
	public Value get() throws ValueProviderException;
	
	public void setSolution(ValueSolution theSolution);
	
	/**
	 * Whether the state of the value provider is true or false, as appropriate
	 * 
	 * @return the state of the value as a boolean
	 * @throws ValueProviderException if the internal state cannot be evaluate to a boolean, such as if it's not a value that takes a state
	 */
	public boolean isTrue() throws ValueProviderException;	
	
	/**
	 * Replace the specified old child node with the specified new child node.  This implies:
	 * 
	 * <ol>
	 *  <li>Setting the given newChild node as the parent of the oldChild node.</li>
	 *  <li>Removing the newChild node from any other tree it belonged to, if need be</li>
	 *  <li>Replacing any internal references to oldChild with newChild</li>
	 * </ol> 
	 * 
	 * precondition: oldChild belongs to this value provider as a child.
	 */
	void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild);
	
	/**
	 * Replaces this node in it's parent with the given replacementNode.  This is effectively equivalent to
	 * 
	 * <code>
	 * 	theReplacementNode.setParent(this.parent);
	 *  this.parent.replaceChildNode(this, theReplacementNode);
	 * </code>
	 * 
	 * <p>
	 * 
	 * precondition: this value provider has a parent.
	 */
	void replaceWith(final ValueProvider theReplacementNode);
	
}
