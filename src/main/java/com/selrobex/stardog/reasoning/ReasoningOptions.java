/*
 * Declares the reasoning configuration properties as static ConfigProperty constants. Each one is
 * built from a private string key, a typed default and a MetaProperty builder chain that marks it
 * as a database property that is readable and creatable, and writable in one of two ways.
 * EQUALITY_REASONING is not built here; it reuses the DatabaseOptions property, so both names
 * refer to one object. Callers use only the constants, and the class itself cannot be
 * instantiated.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.common.base.Duration;
import com.selrobex.stardog.ContextSets;
import com.selrobex.stardog.db.DatabaseOptions;
import com.selrobex.stardog.index.EqualityReasoningLevel;
import com.selrobex.stardog.metadata.ConfigProperty;
import com.selrobex.stardog.metadata.MetaProperty;
import com.selrobex.stardog.metadata.MetaPropertyProvider;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.stardog.stark.IRI;

import java.util.Collection;

/**
 * <p>Options that pertain specifically to reasoning.
 *
 */
public final class ReasoningOptions implements MetaPropertyProvider {

	/**
	 * The keys stay private, so the public ConfigProperty constants below are the only way to
	 * reach them. Each of these nine keys is passed to exactly one config call.
	 */
	private static final String OPTION_TBOX = "reasoning.schema.graphs";
	private static final String OPTION_PUNNING = "reasoning.punning.enabled";
	private static final String OPTION_CONSISTENCY = "reasoning.consistency.automatic";
	private static final String OPTION_SCHEMA_TIMEOUT = "reasoning.schema.timeout";
	private static final String OPTION_REASONING_TYPE = "reasoning.type";
	private static final String OPTION_APPROXIMATE = "reasoning.approximate";
	private static final String OPTION_VIRTUAL = "reasoning.virtual.graph.enabled";
	private static final String OPTION_EAGER_CLASSIFY = "reasoning.classify.eager";
	/**
	 * Unlike the other eight keys, this one does not start with reasoning. Keep the exact string
	 * when renaming the constant, since it is the name handed to MetaProperty.config for the
	 * OPTIMIZE property.
	 */
	private static final String OPTION_OPTIMIZE_REASONING = "optimize.reasoning";


	/**
	 * Equality Reasoning level
	 */
	public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING = DatabaseOptions.EQUALITY_REASONING;

	/**
	 * A collection of graphs to use as the schema when TBox reasoning.  If shared-default graph is included as one of the
	 * graphs specified, then all named graphs in the database will also be considered as part of the TBox.
	 */
	public static final ConfigProperty<Collection<IRI>> SCHEMA_GRAPHS = MetaProperty.config(OPTION_TBOX, IRI.class, ContextSets.ALL)
	                                                                                .database()
	                                                                                .readable()
	                                                                                .writable()
	                                                                                .creatable()
	                                                                                .build();
	
	/**
	 * If true, individuals and classes with the same name are treated as the same by the reasoner (known as punning)
	 */
	public static final ConfigProperty<Boolean> PUNNING_ENABLED = MetaProperty.config(OPTION_PUNNING, false)
	                                                                        .database()
	                                                                        .readable()
	                                                                        .creatable()
	                                                                        .writable()
	                                                                        .build();

	/**
	 * If true, attempt to check whether the database is consistent each time it is updated (via reasoning)
	 */
	public static final ConfigProperty<Boolean> CONSISTENCY_AUTOMATIC = MetaProperty.config(OPTION_CONSISTENCY, false)
	                                                                                       .database()
	                                                                                       .readable()
	                                                                                       .writable()
	                                                                                       .creatable()
	                                                                                       .build();

	/**
	 * The default comes from Duration.valueOf parsing the text 60s. This property, VIRTUAL_GRAPH
	 * and OPTIMIZE call writableWhileOnline() where the other six built here call writable(). Keep
	 * that split when editing a builder chain, because it is the only difference in traits among
	 * these properties.
	 */
	public static final ConfigProperty<Duration> SCHEMA_REASONING_TIMEOUT = MetaProperty.config(OPTION_SCHEMA_TIMEOUT, Duration.valueOf("60s"))
	                                                                                           .database()
	                                                                                           .readable()
	                                                                                           .creatable()
	                                                                                           .writableWhileOnline()
	                                                                                           .build();


	/**
	 * The default reasoning type is ReasoningType.SL. The builder calls come in a different order
	 * from the earlier properties, but they set the same four traits: creatable, readable,
	 * writable and database.
	 */
	public static final ConfigProperty<ReasoningType> REASONING_TYPE = MetaProperty.config(OPTION_REASONING_TYPE, ReasoningType.SL)
	                                                                        .creatable()
	                                                                        .readable()
	                                                                        .writable()
	                                                                        .database()
	                                                                        .build();

	/**
	 * When true, reasoning is approximate instead of complete.
	 */
	public static final ConfigProperty<Boolean> APPROXIMATE = MetaProperty.config(OPTION_APPROXIMATE, false)
	                                                                              .creatable()
	                                                                              .readable()
	                                                                              .writable()
	                                                                              .database()
	                                                                              .build();
	/**
	 * If VIRTUAL_GRAPH is disabled then the reasoning will materialize the inferred statements
	 */
	public static final ConfigProperty<Boolean> VIRTUAL_GRAPH = MetaProperty.config(OPTION_VIRTUAL, true)
	                                                                        .creatable()
	                                                                        .readable()
	                                                                        .writableWhileOnline()
	                                                                        .database()
	                                                                        .build();


	/**
	 * Eager classification defaults to true. Like the punning and approximate switches, it uses
	 * plain writable() rather than the online variant.
	 */
	public static final ConfigProperty<Boolean> EAGER_CLASSIFY = MetaProperty.config(OPTION_EAGER_CLASSIFY, true)
	                                                                         .creatable()
	                                                                         .readable()
	                                                                         .writable()
	                                                                         .database()
	                                                                         .build();

	/** Whether reasoning is optimized; defaults to true. */
	public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(OPTION_OPTIMIZE_REASONING, true)
	                                                                    .creatable()
	                                                                    .readable()
	                                                                    .writableWhileOnline()
	                                                                    .database()
	                                                                    .build();

	/**
	 * Constructor
	 */
	private ReasoningOptions() {
		// Throwing, instead of leaving the body empty, makes even a reflective constructor call
		// fail, so the class holds only static constants.
		throw new AssertionError();
	}
}
