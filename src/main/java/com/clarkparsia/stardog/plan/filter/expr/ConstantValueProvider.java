package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueSolution;
import com.google.common.base.Objects;

import org.openrdf.model.Value;

/**
 * Provides a constant value
 *
 */
public final class ConstantValueProvider extends AbstractValueProvider implements ProvidesLong {

	/**
	 * The actual value
	 */
	private Value value;
	
	/**
	 * Dictionary id of the value, -3 while it has not been looked up
	 */
	private long valueId;
	
	/**
	 * Create a new ConstantValueProvider
	 * 
	 * @param value
	 */
	public ConstantValueProvider(final Value value, final long valueId) {
		this.value = value;
		this.valueId = valueId;
	}
	
	/**
	 * Create a new ConstantValueProvider
	 * 
	 * @param value
	 */
	public ConstantValueProvider(final Value value) {
		this.value = value;
		// -3 marks the id as not yet looked up. setSolution resolves it from the first dictionary
		// it sees.
		this.valueId = -3L;
	}
	
	ConstantValueProvider(final ConstantValueProvider source) {
		// The copy shares the Value and keeps whatever id was resolved, so it does not look the id
		// up again.
		super(source);
		value = source.value;
		valueId = source.valueId;
	}
	
	/**
	 * Sets the value and id together so the id cannot refer to a different value. Passing -3 makes
	 * the next setSolution look it up.
	 */
	void setValueAndId(final Value value, final long valueId) {
		this.value = value;
		this.valueId = valueId;
	}

	public void setSolution(final ValueSolution solution) {
		super.setSolution(solution);
		
		// The lookup happens at most once. After the id is resolved, later solutions with other
		// dictionaries keep that id.
		if (valueId == -3L && value != null && solution != null && solution.getDictionary()!= null) {
			valueId = solution.getDictionary().getID(value);
		}
	}
	
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#toString()
	 */
	public String toString() {
		
		return value == null ? "" : value.toString();
	}

   /**
    * Get the value
    * @return the value
    */
    public Value get() {
        return value;
	}

	/**
	 * Get the value, the same as {@link #get()}
	 * @return the value
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * Replaces the value. Its id is looked up again by the next setSolution.
	 */
	public void setValue(final Value theValue) {
		setValueAndId(theValue, -3L);
	}

   /**
    *
    * @param valueProviderVisitor
    */
    public void accept(final ValueProviderVisitor valueProviderVisitor) {
		valueProviderVisitor.visit(this);
	}
    
	/**
	 * @see com.clarkparsia.stardog.plan.filter.expr.ProvidesLong#longValue()
	 */
	@Override
	public long longValue() {
		// Returns -3 until setSolution has resolved the id.
		return valueId;
	}
	
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#replaceChildNode(com.clarkparsia.stardog.plan.filter.ValueProvider, com.clarkparsia.stardog.plan.filter.ValueProvider)
	 */
	@Override
	public void replaceChildNode(ValueProvider oldNode, ValueProvider replacement) {
		/* do nothing */
	}
	
	/**
	 * @see com.clarkparsia.common.base.Copyable#copy()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ConstantValueProvider copy() {
		return new ConstantValueProvider(this);
	}
	
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash leaves out the id and the Value, since equal providers may differ in either, and
		// the identity that super.hashCode() gives, since equal providers may be distinct objects.
		return ConstantValueProvider.class.hashCode();
	}
	
	/**
	 * @see com.clarkparsia.stardog.plan.filter.AbstractValueProvider#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if(other == this) {
			return true;
		}
		
		if (other == null) {
			return false;
		}
		
		if(canEquals(other)) {
			ConstantValueProvider that = (ConstantValueProvider)other;
			// Ids decide equality only when both sides are resolved. Otherwise the Values are
			// compared, and either match makes the providers equal.
			return super.equals(that) && ((valueId != -3L && that.longValue() != -3L && valueId == that.longValue()) || Objects.equal(value, that.value));
		}
		return false;
	}
	
	@Override
	public boolean canEquals(Object other) {
		return other instanceof ConstantValueProvider;
	}

}
