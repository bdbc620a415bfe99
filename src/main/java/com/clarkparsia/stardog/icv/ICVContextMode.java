package com.clarkparsia.stardog.icv;

/**
 * Context mode for constraint validation: either the default context only, or all contexts.
 */
enum ICVContextMode {
	/**
	 * Only the default context is validated.
	 */
	DEFAULT_CONTEXT,
	/**
	 * Every context is validated.
	 */
	ALL_CONTEXTS
}
