package com.clarkparsia.stardog;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.openrdf.model.URI;

/**
 * Immutable one-element sets. DatabaseOptions uses DEFAULT_ONLY as the default for its graph
 * options.
 */
public final class ContextSets {
  /**
   * Set which includes only the default context ({@link Contexts#DEFAULT}).
   */
  public static final Set<URI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);

  /**
   * Convenience set which includes only the all contexts ({@link Contexts#ALL}).
   */
  public static final Set<URI> ALL = ImmutableSet.of(Contexts.ALL);

  private ContextSets() {
  }
}
