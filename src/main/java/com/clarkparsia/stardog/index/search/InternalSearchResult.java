/*
 * Holds one immutable search hit: the matched node's id, a document id, a score, an index and a
 * named graph id. Callers build hits through create, and equals, hashCode and compareTo all read
 * these fields, so hits can be deduplicated and sorted.
 */
package com.clarkparsia.stardog.index.search;

import com.clarkparsia.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * A pojo that represents a search result. This object encapsulates the identifier of the node that matched, the
 * score and the document index.
 *
 */
public final class InternalSearchResult implements Copyable<InternalSearchResult>, Comparable<InternalSearchResult> {

    private final double score;

    private final int index;

    private final int documentId;

    private final long namedGraph;

    private final long id;

    private InternalSearchResult(long id, int documentId, double score, int index, long namedGraph) {
        this.id = id;
        this.documentId = documentId;
        this.score = score;
        this.index = index;
        this.namedGraph = namedGraph;
    }

    /**
     * Takes documentId before id, the reverse of the constructor's order, so create(7, 42L, ...)
     * gives getDocumentId() 7 and getId() 42.
     */
    public static InternalSearchResult create(int documentId, long id, double score, int index, long namedGraph) {
        return new InternalSearchResult(id, documentId, score, index, namedGraph);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InternalSearchResult copy() {
        return new InternalSearchResult(id, documentId, score, index, namedGraph);
    }

    public double getScore() {
        return score;
    }

    public long getNamedGraph() {
        return namedGraph;
    }

    public int getIndex() {
        return index;
    }

    public long getId() {
        return id;
    }

    public int getDocumentId() {
        return documentId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InternalSearchResult result = (InternalSearchResult) o;

        // Compares score with Double.compare, so two NaN scores are equal, while 0.0 and -0.0 are
        // not.
        return (documentId == result.documentId && id == result.id && index == result.index && namedGraph == result.namedGraph && Double.compare(result.score, score) == 0);
    }

    public int hashCode() {
        int result;
        long temp;
        // Maps both +0.0 and -0.0 to 0, because -0.0 != +0.0 is false; namedGraph is left out, so
        // hits that differ only by graph share a hash, which equals still keeps apart.
        temp = score != +0.0d ? Double.doubleToLongBits(score) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + index;
        result = 31 * result + documentId;
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper("SearchResult").add("id", id).add("doc", documentId).add("context", namedGraph).add("score", score).add("index", index).toString();
    }

    @Override
    public int compareTo(InternalSearchResult result) {
        // Orders ascending by score, then index, id, namedGraph and documentId, so 0.5 sorts
        // before 0.8 whatever the other fields are; it returns 0 exactly when equals is true.
        return ComparisonChain.start().compare(score, result.score).compare(index, result.index).compare(id, result.id).compare(namedGraph, result.namedGraph).compare(documentId, result.documentId).result();
    }
}
