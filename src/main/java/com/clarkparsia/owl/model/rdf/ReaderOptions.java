package com.clarkparsia.owl.model.rdf;

import com.clarkparsia.common.base.Option;

/**
 * <p>Options for reading axioms from RDF.</p>
 */
public final class ReaderOptions {

	private ReaderOptions() {
	}

	/**
	 * How the reader declares the entities it meets.
	 */
	public enum DeclarationMode {
		/**
		 * Only the declarations stated in the RDF are read
		 */
		CREATE_NONE,

		/**
		 * Every entity that the axioms use gets a declaration too
		 */
		CREATE_ALL
	}

	/**
	 * When on (the default), a malformed class expression (e.g. a restriction without owl:onProperty) stops
	 * the reading with an IllegalArgumentException; when off, the axioms that use it are left out.
	 */
	public static final Option<Boolean> STRICT = Option.create("reader.strict", true);

	public static final Option<DeclarationMode> DECLARATION_MODE = Option.create("reader.declarations", DeclarationMode.CREATE_NONE);
}
