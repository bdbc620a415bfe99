package com.clarkparsia.stardog.index;

import org.openrdf.model.Value;

/**
 * <p>
 * A {@link MappingDictionaryBuilder} implementation that directly adds values to a delegate {@link MappingDictionary}
 * </p>
 * 
 * 
 */
public class DirectMappingDictionaryBuilder<T extends MappingDictionary> implements MappingDictionaryBuilder {

    private final T dictionary;

    /**
     * Constructs a {@link DirectMappingDictionaryBuilder} that delegates to the provided delegate.
     * 
     * @param dictionary a non-null {@link MappingDictionary}
     */
    public DirectMappingDictionaryBuilder(final T dictionary) {

        this.dictionary = dictionary;
    }

    /**
     * Each value goes into the dictionary at once, and the returned id is whatever add gives back.
     */
    @Override
    public long map(final Value value) {

        return dictionary.add(value);
    }

    @Override
    public long size() {

        return dictionary.size();
    }

    /**
     * Hands back the same dictionary it wrote into, with no copy, so later map calls still change
     * it.
     */
    @Override
    public T build() {

        return dictionary;
    }
}
