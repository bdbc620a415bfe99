/*
 * Declares the strategy for writing into a SearchIndexConnection from an IndexReader; the second
 * form also receives a StatementSource of statements to index.
 */
package com.clarkparsia.stardog.index.search;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.rdf.StatementSource;

public interface IndexingStrategy {

  void index(SearchIndexConnection search, IndexReader index) throws IndexingException;

  void index(SearchIndexConnection search, IndexReader index, StatementSource<? extends Exception> source) throws IndexingException;
}
