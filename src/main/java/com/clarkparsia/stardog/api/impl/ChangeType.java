package com.clarkparsia.stardog.api.impl;

/**
 * <p> Indicates the different types of {@link AbstractConnection} {@link com.clarkparsia.stardog.api.impl.Change} actions performed.
 * </p>
 *
 */
public enum ChangeType {
		/**
		 * Kind of a pending change: statements added to, or removed from, the database.
		 */
		Add,
		Remove
}
