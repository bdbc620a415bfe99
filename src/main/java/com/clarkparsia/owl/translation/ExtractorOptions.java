package com.clarkparsia.owl.translation;

import com.clarkparsia.common.base.Option;

/**
 * <p>Options of the {@link AxiomExtractor}s.</p>
 */
public final class ExtractorOptions {

	private ExtractorOptions() {
	}

	/**
	 * When on, only the schema axioms are read: class and property assertions, sameAs and differentFrom are
	 * left out. Off by default.
	 */
	public static final Option<Boolean> SCHEMA_ONLY = Option.create("extractor.schema.only", false);
}
