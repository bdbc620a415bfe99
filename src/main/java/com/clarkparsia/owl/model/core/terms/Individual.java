package com.clarkparsia.owl.model.core.terms;

/**
 * <p>An individual: named by an IRI or anonymous.</p>
 */
public interface Individual {
}
