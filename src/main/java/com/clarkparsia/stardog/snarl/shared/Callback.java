/*
 * Receives either a result, or a failure paired with its id.
 */
package com.clarkparsia.stardog.snarl.shared;

public interface Callback<Type,ID> {
	void handleResult(Type result);
	void handleThrowable(ID id, Throwable t);
}
