package com.clarkparsia.owl.model.settings;

import com.clarkparsia.common.base.Option;
import com.clarkparsia.owl.model.core.TermProvider;

/**
 * <p>Options about the terms that readers and writers create.</p>
 */
public final class TermSettings {

	private TermSettings() {
	}

	/**
	 * The provider of terms; none by default, in which case every term is a new object.
	 */
	public static final Option<TermProvider> TERM_PROVIDER = Option.create("term.provider", null);
}
