package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Supplier;

/**
 * Factory for creating a reasoner implementation.
 *
 * <p>
 * Note that while not required, it is strongly recommended that implementations use
 * {@link com.google.inject.assistedinject.AssistedInject} to assist with the injection of the reasoner.
 * </p>
 *
 */
public interface ReasonerFactory {
	/**
	 * Takes a supplier rather than a Metadata so the reasoner can see later metadata.
	 * ReasonerGroup passes one that adds the ReasoningLimit.
	 */
	public Reasoner create(Supplier<Metadata> metadata);
}
