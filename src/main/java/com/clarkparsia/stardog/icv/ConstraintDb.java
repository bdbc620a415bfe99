/*
 * Contract for a store of constraints: add, remove, clear and list them, close the store, check it
 * is open and report its ICVLimit.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogException;

import java.util.Collection;

public interface ConstraintDb {

	void addConstraints(Collection<Constraint> theConstraints) throws StardogException;

	void removeConstraints(Collection<Constraint> theConstraints) throws StardogException;

	void clearConstraints() throws StardogException;

	Iterable<Constraint> getConstraints() throws StardogException;

	void close() throws StardogException;

	boolean isOpen();

	ICVLimit getLimit();

}
