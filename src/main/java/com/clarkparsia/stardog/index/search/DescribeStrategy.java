/*
 * Declares one callback that builds a Graph describing a Value read through an IndexReader.
 */
package com.clarkparsia.stardog.index.search;

import com.clarkparsia.stardog.index.IndexReader;

import org.openrdf.model.Graph;
import org.openrdf.model.Value;

public interface DescribeStrategy {

    Graph describe(IndexReader indexReader, Value value) throws IndexingException;

}
