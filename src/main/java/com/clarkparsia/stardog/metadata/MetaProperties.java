package com.clarkparsia.stardog.metadata;

import com.clarkparsia.stardog.Stardog;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     Convenience class for working with {@link MetaProperty}.
 * </p>
 * 
 */
@SuppressWarnings({"unchecked"})
public class MetaProperties {
	
	// Shared by all instances; only the constructor logs through it.
	private static final Logger logger = LoggerFactory.getLogger(MetaProperties.class);

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is a {@link ConfigProperty}.
     */
    public static final Predicate<MetaProperty<?>> CONFIG = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isConfig();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is an {@link InfoProperty}.
     */
    public static final Predicate<MetaProperty<?>> INFO = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isInfo();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is readable.
     */
    public static final Predicate<MetaProperty<?>> READABLE = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isReadable();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is writable.
     */
    public static final Predicate<MetaProperty<?>> WRITABLE = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            // Only a ConfigProperty can be writable, so this is always false for any other
            // MetaProperty, whatever its flags.
            return property instanceof ConfigProperty && ((ConfigProperty)property).isWritable();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is creatable.
     */
    public static final Predicate<MetaProperty<?>> CREATABLE = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            // Same rule as WRITABLE: any property that is not a ConfigProperty is never creatable.
            return property instanceof ConfigProperty && ((ConfigProperty)property).isCreatable();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is recognized.
     */
    public static final Predicate<MetaProperty<?>> RECOGNIZED = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            // Matches by name only, so a separately built instance with a registered name counts
            // as recognized.
            return contains(property);
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is a database option.
     */
    public static final Predicate<MetaProperty<?>> DB_OPTION = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isDatabase();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is an index option.
     */
    public static final Predicate<MetaProperty<?>> INDEX_OPTION = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isIndex();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is a memory index option.
     */
    public static final Predicate<MetaProperty<?>> MEM_OPTION = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isMemoryIndex();
        }
    };

    /**
     * Returns a {@link Predicate} that checks whether a {@link MetaProperty} is a disk index option.
     */
    public static final Predicate<MetaProperty<?>> DISK_OPTION = new Predicate<MetaProperty<?>>() {
        @Override
		public boolean apply(MetaProperty<?> property) {
            return property.isDiskIndex();
        }
    };

    /**
     * Returns a {@link Function} that returns the name of a {@link MetaProperty}.
     */
    public static final Function<MetaProperty<?>,String> PROP_TO_NAME = new Function<MetaProperty<?>, String>() {
        @Override
		public String apply(MetaProperty<?> from) {
            return from.getName();
        }
    };

    /**
     * Returns a {@link Function} that returns the {@link MetaProperty} with the given
     * name.
     */
    public static final Function<String,MetaProperty<?>> NAME_TO_PROP = new Function<String, MetaProperty<?>>() {
        @Override
		public MetaProperty<?> apply(String from) {
            // Returns null for an unregistered name rather than throwing.
            return get(from);
        }
    };

    /**
     * Returns an {@link Ordering} that compares {@link MetaProperty} by their names.
     */
    public static final Ordering<MetaProperty<?>> NAME_ORDERING = Ordering.<String>natural().lexicographical()
                                                                          .onResultOf(new Function<String, Iterable<String>>() {
                                                                                          // Names are split on '.' and compared segment by
                                                                                          // segment, so "a.b" sorts before "a-b" even though
                                                                                          // plain string order puts "a-b" first. A name that
                                                                                          // is a segment prefix of another, like "a.b" vs
                                                                                          // "a.b.c", sorts first.
                                                                                          final Splitter splitter = Splitter.on('.');
                                                                                          @Override
                                                                                          public Iterable<String> apply(String name) {
                                                                                              return splitter.split(name);
                                                                                          }
                                                                                      })
                                                                          .onResultOf(PROP_TO_NAME);

    /**
     * Returns the {@link MetaProperty} that has the given name.
     *
     * @param theName the name to lookup
     * @param <T> the type of values the property can hold
     */
    public static <T> MetaProperty<T> get(String theName) {
		// Returns null for an unknown name. The cast to T is unchecked, so the caller's T is never
		// verified against the property's real value type.
		return (MetaProperty<T>)Stardog.getMetaProperties().propertiesByName.get(theName);
	}

    /**
     * Returns whether a {@link MetaProperty} with the given name is defined.
     *
     * @param theName the name of the property
     * @return true if a {@link MetaProperty} whose name is with the given name is defined in Stardog
     */
    public static boolean contains(String theName) {
		return Stardog.getMetaProperties().propertiesByName.containsKey(theName);
	}

    /**
     * Returns whether the given {@link MetaProperty} is defined.
     *
     * @param prop the property to check for existence
     * @return true if the given property is defined in Stardog
     */
    public static boolean contains(MetaProperty<?> prop) {
		// Looks up by name, not identity, consistent with MetaProperty.equals.
		return Stardog.getMetaProperties().propertiesByName.containsKey(prop.getName());
	}

    /**
     * Returns an unmodifiable {@link Iterable}over all {@link MetaProperty} definitions.
     *
     * @return an iterable with all the property definitions
     */
	public static Iterable<MetaProperty<?>> allProperties() {
		// The registry maps are immutable; the wrapper only narrows the type to a read-only
		// Iterable.
		return Collections.unmodifiableCollection(Stardog.getMetaProperties().propertiesByName.values());
	}

    /**
     * Returns an unmodifiable {@link Iterable} over all of the {@link MetaProperty} definitions
     * that are database options.
     */
	public static Iterable<MetaProperty<?>> databaseProperties() {
		return Collections.unmodifiableCollection(Stardog.getMetaProperties().databaseOptions.values());
	}

    /**
     * Returns an unmodifiable {@link Iterable} over all of the {@link MetaProperty} definitions
     * that are memory index options.
     */
	public static Iterable<MetaProperty<?>> memoryProperties() {
		return Collections.unmodifiableCollection(Stardog.getMetaProperties().memoryOptions.values());
	}

    /**
     * Returns an unmodifiable {@link Iterable} over all of the {@link MetaProperty} definitions
     * that are disk index options.
     */
	public static Iterable<MetaProperty<?>> diskProperties() {
		return Collections.unmodifiableCollection(Stardog.getMetaProperties().diskOptions.values());
	}

    /**
     * Returns an unmodifiable {@link Iterable} over all of the {@link MetaProperty} definitions
     * that are index options.
     */
	public static Iterable<MetaProperty<?>> indexProperties() {
		// A property flagged both memory and disk, as index() does, appears twice here.
		return Iterables.concat(memoryProperties(), diskProperties());
	}

    /**
     * Helper method to filter configuration properties from a given {@link Iterable} of {@link MetaProperty}.
     */
    public static Iterable<ConfigProperty<?>> configProperties(Iterable<MetaProperty<?>> theProps){
        // The raw cast relies on isConfig() being true only for ConfigProperty instances. The
        // result is a lazy view over theProps, re-filtered on each iteration.
        return (Iterable)Iterables.filter(theProps, CONFIG);
    }

    /**
     * Helper method to filter info properties from a given {@link Iterable} of {@link MetaProperty}.
     */
    public static Iterable<InfoProperty<?>> infoProperties(Iterable<MetaProperty<?>> theProps){
        return (Iterable)Iterables.filter(theProps, INFO);
    }

    /**
     * Returns a {@link Metadata} that contains all of the {@link MetaProperty} definitions with their
     * default values.
     */
	public static Metadata defaults(Iterable<MetaProperty<?>> theProps){
        Metadata aDefaults = Metadata.create();
        for(MetaProperty prop : theProps) {
            // Properties without a default are left out entirely rather than stored as null.
            if (prop.getDefaultValue() != null) {
                aDefaults.set(prop, prop.getDefaultValue());
            }
        }
        return aDefaults;
    }

    /**
     * Creates a new {@link Metadata} that only contains entries that match the given {@link Predicate}.
     */
    public static Metadata filter(Metadata theProps, Predicate<MetaProperty<?>> thePredicate){
        Metadata aFiltered = Metadata.create();
        for(MetaProperty prop : theProps) {
            if (thePredicate.apply(prop)) {
                // Metadata.get falls back to the property default, so a stored null comes out as
                // the default here.
                aFiltered.set(prop, theProps.get(prop))	;
            }
        }
        return aFiltered;
    }

    /**
     * Creates a new {@link PartitionedMetadata} that partitions the given {@link Metadata} by the given
     * {@link Predicate}.
     */
    public static PartitionedMetadata partition(Metadata theProps, Predicate<MetaProperty<?>> thePredicate){
        return new PartitionedMetadata(theProps, thePredicate);
    }

    /**
     * Combines the given {@link Metadata}s into a new {@link Metadata}.
     */
    public static Metadata combine(Metadata... metadatas) {
        Metadata aCombined = Metadata.create();
        for (Metadata metadata : metadatas) {
            // Later arguments overwrite earlier ones for the same property. No arguments give an
            // empty Metadata.
            aCombined.setAll(metadata);
        }
        return aCombined;
    }

    private final ImmutableMap<String, MetaProperty<?>> propertiesByName;
    private final ImmutableMap<String, MetaProperty<?>> databaseOptions;
    private final ImmutableMap<String, MetaProperty<?>> memoryOptions;
    private final ImmutableMap<String, MetaProperty<?>> diskOptions;

    // Guice supplies every bound MetaPropertyProvider. Each provider's static MetaProperty fields
    // become the registry that the static helpers above read through Stardog.getMetaProperties().
    @Inject
    MetaProperties(Set<MetaPropertyProvider> providers) {
        logger.debug("Found {} option providers ", providers.size());
        Map<String, MetaProperty<?>> options = Maps.newHashMap();
        for (MetaPropertyProvider provider : providers) {
            logger.debug("Process option provider: {}", provider.getClass());
            // getDeclaredFields sees only fields declared on the provider class itself, not
            // inherited ones.
            for (Field field : provider.getClass().getDeclaredFields()) {
                try {
                    // The null receiver works only for static fields. Instance fields and
                    // inaccessible fields throw, and the catch below drops them silently.
                    Object object = field.get(null);
                    if (object instanceof MetaProperty) {
                        MetaProperty<?> prop = (MetaProperty) object;
                        logger.debug("Register option: {}", prop.getName());
                        // The first property registered under a name wins. Which one that is
                        // depends on the iteration order of providers.
                        if (options.containsKey(prop.getName())) {
                            logger.debug("Cannot register duplicate option: {}", prop);
                        }
                        else {
                            options.put(prop.getName(), prop);
                        }
                    }
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
        // Each category map is a filtered snapshot of the same options, so each is a subset of
        // propertiesByName. A property may appear in several of them.
        propertiesByName = ImmutableMap.copyOf(options);
        databaseOptions = ImmutableMap.copyOf(Maps.filterValues(options, DB_OPTION));
        memoryOptions = ImmutableMap.copyOf(Maps.filterValues(options, MEM_OPTION));
        diskOptions = ImmutableMap.copyOf(Maps.filterValues(options, DISK_OPTION));
    }
}
