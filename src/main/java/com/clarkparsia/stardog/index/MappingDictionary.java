/*
 * Maps RDF values to long ids and back. Implementations can also be iterated over their values,
 * persisted and closed.
 */
package com.clarkparsia.stardog.index;

import java.io.IOException;

import org.openrdf.model.Value;

public interface MappingDictionary extends Iterable<Value> {
    long add(Value value) throws NullPointerException;

    long getID(Value value);

    Value getValue(long id) throws NullPointerException;

    long size();

    void persist() throws IOException;

    void close() throws IOException;
}
