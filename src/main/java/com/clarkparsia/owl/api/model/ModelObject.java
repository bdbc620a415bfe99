package com.clarkparsia.owl.api.model;

/**
 * <p>An object of the OWL model: an expression, axiom, rule atom or variable.</p>
 */
public interface ModelObject {
}
