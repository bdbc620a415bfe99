/*
 * Immutable query variable with an int name, optionally bound to an RDF Value together with a long
 * index. Bound variables created by of use name -1, which isAddressableName rejects. Equality and
 * hashing use the value when one is bound and the name otherwise; the index plays no part in
 * either.
 */
package com.clarkparsia.stardog.index;

import org.openrdf.model.Value;

/**
 * Representation of a variable in this query.
 * 
 */
public final class Variable {
	/** the name of the variable */
	private final int name;
	/** the current value this variable is bound to */
	private final Value value;
	private final long index;

	/**
	 * Creates an unbound variable with index 0.
	 */
	public Variable(int name) {
		this.name = name;
		this.value = null;
		this.index = 0L;
	}
	
	public Variable(int name, Value value, long index) {
		this.name = name;
		this.index = index;
		this.value = value;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj instanceof Variable) {
			final Variable other = (Variable) obj;
			// Two unbound variables match on name; a bound variable matches any variable with an
			// equal value, whatever its name or index; a bound and an unbound variable never
			// match.
			return (name == other.name && value == null && other.value == null ) || (value != null && value.equals(other.value));
		}
		return false;
	}
	
	public static Variable of(Value value, long index) {
		return new Variable(-1, value, index);
	}
	
	public static boolean isAddressableName(int name) {
		return name >= 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: bound variables hash by value, unbound ones by name.
		return value != null ? value.hashCode() : name;
	}

	@Override
	public String toString() {
		return "Var(name=" +  name + (value != null ? (", value=" + value) : "") + ")";
	}

	public final int getName() {
		return name;
	}

	/**
	 * Returns the current assigned value.
	 */
	public Value getValue() {
		return value;
	}
	
	public long getIndex() {
		return index;
	}

	public boolean hasValue() {
		return value != null;
	}
}
