package com.clarkparsia.owl.model.rdf;

import com.clarkparsia.common.base.Option;

/**
 * <p>Options for writing axioms as RDF.</p>
 */
public final class WriterOptions {

	private WriterOptions() {
	}

	/**
	 * What the writer puts out for each axiom.
	 */
	public enum WriteMode {
		/**
		 * Only the statements of the axiom itself, without declarations of the entities it uses
		 */
		WRITE_ASSERTED
	}

	public static final Option<WriteMode> WRITE_MODE = Option.create("writer.mode", WriteMode.WRITE_ASSERTED);
}
