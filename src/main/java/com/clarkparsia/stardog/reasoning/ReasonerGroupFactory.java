package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.metadata.Metadata;
import com.google.common.base.Supplier;

/**
 * <p>
 *     Factory to create {@link com.clarkparsia.stardog.reasoning.ReasonerGroup} instances.
 * </p>
 */
public interface ReasonerGroupFactory {
	public ReasonerGroup create(Supplier<Metadata> metadata);
}
