/*
 * Wraps one page of search hits together with the search string, the spelling suggestions and the
 * starting offset; iteration, size and isEmpty all delegate to the hit list.
 */
package com.clarkparsia.stardog.index.search;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

public final class InternalSearchResults implements Iterable<InternalSearchResult> {

    private String searchString;

    private List<InternalSearchResult> resultList;

    private List<String> suggestions;

    private int offset;

    /**
     * A null hit list or a null suggestion list fails with NullPointerException; searchString may
     * be null and offset is not checked.
     */
    public InternalSearchResults(String searchString, List<InternalSearchResult> resultList, List<String> suggestions, int offset) {
        Preconditions.checkNotNull(resultList, "Search results cannot be null");
        Preconditions.checkNotNull(suggestions, "Search suggestions cannot be null");

        this.searchString = searchString;
        this.resultList = resultList;
        this.suggestions = suggestions;
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the very list passed to the constructor, so any change made to it shows through
     * iterator and size.
     */
    public List<InternalSearchResult> getResultList() {
        return resultList;
    }

    public boolean isEmpty() {
        return resultList.isEmpty();
    }

    public String getSearchString() {
        return searchString;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public Iterator<InternalSearchResult> iterator() {
        return resultList.iterator();
    }

    public int size() {
        return resultList.size();
    }
}
