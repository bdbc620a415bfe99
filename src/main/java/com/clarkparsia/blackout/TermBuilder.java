package com.clarkparsia.blackout;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Constructs a functional term, with a specified {@link com.clarkparsia.blackout.TermType type},
 * name, and arguments.
 * </p>
 */
public final class TermBuilder {

	/**
	 * The name of the term
	 */
	private String name;
	
	/**
	 * The arguments for the term, may be empty
	 */
	private final List<Term> arguments = Lists.newArrayList();
	
	/**
	 * The type of the term
	 */
	private TermType type;
	
	/**
	 * Create a new TermBuilder
	 */
	private TermBuilder() {

	}
	
	/**
	 * Create a new TermBuilder
	 * @return a new TermBuilder
	 */
	public static TermBuilder newTerm() {
		return new TermBuilder();
	}
	
	/**
	 * Create a new TermBuilder for a class assertion, with a TermType of {@link TermType#CLASS_ASSERTION}
	 * @return a new TermBuilder
	 */
	public static TermBuilder classAssertion() {
		// The factory helpers set only the type, or the type plus a fixed name. A later named() or
		// type() call overrides either value.
		return newTerm().type(TermType.CLASS_ASSERTION);
	}
	
	/**
	 * Create a new TermBuilder for an object property assertion, with a TermType of {@link TermType#OBJECT_PROPERTY_ASSERTION}
	 * @return a new TermBuilder
	 */
	public static TermBuilder objectPropertyAssertion() {
		return newTerm().type(TermType.OBJECT_PROPERTY_ASSERTION);
	}
	
	/**
	 * Create a new TermBuilder for a data property assertion, with a TermType of {@link TermType#DATA_PROPERTY_ASSERTION}
	 * @return a new TermBuilder
	 */
	public static TermBuilder dataPropertyAssertion() {
		return newTerm().type(TermType.DATA_PROPERTY_ASSERTION);
	}
	
	/**
	 * Create a new TermBuilder for a type assertion, with a TermType of {@link TermType#TYPE_ASSERTION} and a name of "TYPE"
	 * @return a new TermBuilder
	 */
	public static TermBuilder typeAssertion() {
		return newTerm().type(TermType.TYPE_ASSERTION).named("TYPE");
	}
	
	/**
	 * Create a new TermBuilder for an object fact, with a TermType of {@link TermType#FACT_OP_ASSERTION} and a name of "FACT"
	 * @return a new TermBuilder
	 */
	public static TermBuilder objectFact() {
		return newTerm().type(TermType.FACT_OP_ASSERTION).named("FACT");
	}
	
	/**
	 * Create a new TermBuilder for a data fact, with a TermType of {@link TermType#FACT_DP_ASSERTION} and a name of "FACT"
	 * @return a new TermBuilder
	 */
	public static TermBuilder dataFact() {
		return newTerm().type(TermType.FACT_DP_ASSERTION).named("FACT");
	}	
	
	/**
	 * Create a new TermBuilder for an (in)equality, with a TermType of {@link TermType#EQUALITY_PROPERTY} and a name of "EQUALS"
	 * @return a new TermBuilder
	 */
	public static TermBuilder equality() {
		return newTerm().type(TermType.EQUALITY_PROPERTY).named("EQUALS");
	}
	
	/**
	 * Set the name of this term
	 * @param theName the name to use for this term
	 * @return this Builder
	 */
	public TermBuilder named(final String theName) {
		// A null name is accepted here and passed to the factory as-is when build() runs.
		name = theName;
		return this;
	}
	
	/**
	 * Set the type of term
	 * @param theType the type to note for this term
	 * @return this Builder
	 */
	public TermBuilder type(final TermType theType) {
		type = theType;
		return this;
	}
	
	/**
	 * Add arguments to this Builder
	 * @param args the arguments to append
	 * @return this Builder
	 */
	public TermBuilder withArguments(final Term... args) {
		// Appends in the order given and keeps duplicates. Calling it with no arguments adds
		// nothing. Passing a null array throws NullPointerException from Arrays.asList.
		arguments.addAll(Arrays.asList(args));
		return this;
	}
	
	/**
	 * Remove any existing arguments on this builder.
	 * @return this Builder
	 */
	public TermBuilder noArgs() {
		arguments.clear();
		return this;
	}
	
	/**
	 * Construct the Term with the given name and arguments
	 * @return a Functional Term
	 */
	public Term build() {
		// This passes the builder's own argument list. Any type or name that was never set reaches
		// the factory as null.
		return TermFactory.getFunctionalTerm(type, name, arguments);
	}
}
