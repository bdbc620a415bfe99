package com.clarkparsia.stardog.plan.filter.functions;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>Registry of all known functions implemented by a {@link Function} instance.</p>
 *
 */
@Singleton
public final class FunctionRegistry {


	private Map<String, Function> functions = new HashMap<String, Function>();

	@Inject
	FunctionRegistry(Set<Function> fxns) {
		for (Function f : fxns) {
			// Keys are lowercased so lookup ignores case; when two names differ only in case,
			// whichever the set yields last wins.
			functions.put(f.getName().toLowerCase(), f);
		}
	}

	/**
	 * Returns the function instance for a given function name
	 * @param name the name of the function to look for
	 * @return the Function instance or null if no function with that name exists
	 */
	public Function get(String name) {
		// name must not be null, since toLowerCase is called on it.
		return functions.get(name.toLowerCase());
	}
}
