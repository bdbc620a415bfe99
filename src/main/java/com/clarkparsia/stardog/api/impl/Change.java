package com.clarkparsia.stardog.api.impl;

/**
 * <p>Represents a single change made to the database</p>
 *
 */
public final class Change<T> {
	/**
	 * The type of the change
	 */
	private ChangeType type;

	/**
	 * The value of the change
	 */
	private T value;

	/**
	 * Create a new change
	 * @param theType the type of change
	 * @param theVal the value
	 */
	Change(final ChangeType theType, final T theVal) {
		// Pairs a change kind with its payload. Outside this package, changes are made only
		// through add() and remove(). Merging at commit treats StatementSource and Query payloads
		// specially.
		type = theType;
		this.value = theVal;
	}

	/**
	 * @return the String representation of the change
	 */
	public String toString() {
		// A null payload prints as "null".
		return type.toString() + "(" + value + ")";
	}


	/**
	 * @return true if the change is an add
	 */
	public boolean isAdd() {
		return type == ChangeType.Add;
	}

	/**
	 * @return true if the change is a delete
	 */
	public boolean isRemove() {
		return type == ChangeType.Remove;
	}

	/**
	 * @return the change data
	 */
	public T getChange() {
		return value;
	}

	/**
	 * Create an add change with the given data
	 * @param <T> the type of the change element
	 * @param val the value of the change
	 * @return an add change
	 */
	public static <T> Change<T> add(T val) {
		return new Change<T>(ChangeType.Add, val);
	}

	/**
	 * Create a removal change with the given data
	 * @param <T> the type of the change element
	 * @param val the value of the change
	 * @return a removal change
	 */
	public static <T> Change<T> remove(T val) {
		return new Change<T>(ChangeType.Remove, val);
	}
}
