/*
 * Creates SearchIndex instances with no arguments, from a directory, which may fail with
 * ObsoleteIndexException, or from a directory plus an Index and an IndexingStrategy.
 */
package com.clarkparsia.stardog.index.search;

import com.clarkparsia.stardog.index.Index;

import java.io.File;

public interface SearchIndexFactory {

	public SearchIndex create() throws SearchException;

	public SearchIndex create(File dir) throws SearchException, ObsoleteIndexException;

	public SearchIndex create(File dir, Index index, IndexingStrategy strategy) throws SearchException, IndexingException;

}
