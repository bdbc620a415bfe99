package com.clarkparsia.stardog.index.search;

public interface SearchIndex {

    /**
     * Each call gives a connection the caller must close, as IndexingUtils does in finally.
     */
    SearchIndexConnection openConnection() throws SearchException;

    void close();

    /**
     * Build a new search query builder that allows you to configure the search index.
     *
     * @return search builder that can be used to build a usable search service.
     */
    <T> SearchableBuilder<T> searchable();

}
