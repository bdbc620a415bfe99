/*
 * Runs Lucene queries, parsed against the value field, once per requested context and collects one
 * result per document and context pair. Whether setDefaultLimit or setThreshold has been called
 * decides the ranking: id order when neither has, relevance otherwise, plus an early stop below
 * the threshold. Results from all contexts are pooled and cut to the smaller of the requested and
 * default limits.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.InternalSearchResult;
import com.clarkparsia.stardog.index.search.InternalSearchResults;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.Searchable;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

public final class DocumentSearchable implements Searchable {

	private SearchIndexConnection connection;

	/**
	 * Applied on top of every caller's limit; setDefaultLimit keeps it at most 50.
	 */
	private int defaultLimit = DEFAULT_LIMIT;

	/**
	 * -1 means no threshold.
	 */
	private double threshold = -1;

	private boolean limitSet = false;

	private boolean thresholdSet = false;

	/**
	 * Ascending id order, used only while neither setter has been called.
	 */
	private final Sort sort = new Sort(new SortField("id", SortField.Type.LONG));

	private final QueryParser queryParser;

	public DocumentSearchable(final SearchIndexConnection connection) {
		this.connection = connection;
		queryParser = new QueryParser(Waldo.LUCENE_VERSION, "value",
				new StandardAnalyzer(Waldo.LUCENE_VERSION));
	}

	@Override
	public InternalSearchResults search(final String query) throws SearchException {
		// Overloads without contexts search the single context -1L, and those without a limit use
		// defaultLimit.
		return search(query, new long[] { -1L }, 0, defaultLimit);
	}

	@Override
	public InternalSearchResults search(final String query, final long[] ctxs)
			throws SearchException {
		return search(query, ctxs, 0, defaultLimit);
	}

	@Override
	public InternalSearchResults search(final String query, final int offset, final int limit)
			throws SearchException {
		return search(query, new long[] { -1L }, offset, limit);
	}

	@Override
	public InternalSearchResults search(final String pquery, final long[] ctxs, final int offset,
			final int limit) throws SearchException {

		// Once a default limit has been set, results are sorted into InternalSearchResult's
		// natural order after each context.
		final boolean useSort = !limitSet && !thresholdSet;
		final boolean scoring = limitSet;

		try {
			final List<InternalSearchResult> res = Lists.newArrayList();
			for (final long ctx : ctxs) {
				// parse
				final Query query = queryParser.parse(pquery);

				// restrict the query to the context, if one is given
				final BooleanQuery compositeQuery = new BooleanQuery();
				compositeQuery.add(query, BooleanClause.Occur.MUST);
				// Only contexts -2 and 0 add no context clause and so search every document.
				if (ctx != -2L && ctx != 0L) {
					compositeQuery.add(NumericRangeQuery.newLongRange("context",
							Integer.MAX_VALUE, ctx, ctx, true, true), BooleanClause.Occur.MUST);
				}

				final TopDocs hits;
				if (useSort) {
					// offset + limit hits are fetched because the offset is skipped below; for
					// example, offset 10 and limit 20 fetch 30 hits.
					hits = connection.search(compositeQuery, offset + limit, sort);
				} else {
					hits = connection.search(compositeQuery, offset + limit);
				}

				int n = 0;
				for (final ScoreDoc hit : hits.scoreDocs) {
					final Document thisDoc = connection.doc(hit.doc);
					if (thisDoc == null) {
						continue;
					}
					final IndexableField[] cv = thisDoc.getFields("context");
					final int contextCount = cv.length;
					if (threshold != -1D && hit.score < threshold) {
						// we can early abort since the documents are sorted by score
						break;
					}
					// The offset counts contexts, not documents, and restarts for each context.
					// For example, with offset 3 and two hits of 2 contexts each, the first hit is
					// skipped (n = 2) and the second starts at index 3 - 2 = 1.
					if (n + contextCount <= offset) {
						n += contextCount;
						continue;
					}
					// n counts result positions and becomes each result's rank.
					final int start = n >= offset ? 0 : offset - n;
					n += start;
					final long id = thisDoc.getField("id").numericValue().longValue();
					for (int i = start; i < cv.length; i++, n++) {
						res.add(InternalSearchResult.create(hit.doc, id, hit.score, n, cv[i]
								.numericValue().longValue()));
					}
				}
				if (scoring) {
					Collections.sort(res);
				}
			}
			// For example, limit 20 with a default limit of 50 and 35 pooled results returns the
			// first 20, so later contexts only contribute if earlier ones left room.
			return new InternalSearchResults(pquery, res.subList(0, Math.min(res.size(), Math.min(
					limit, defaultLimit))), Lists.<String> newArrayList(), offset);
		} catch (Exception e) {
			throw new SearchException(e);
		}
	}

	@Override
	public int getDefaultLimit() {
		return this.defaultLimit;
	}

	@Override
	public double getThreshold() {
		return threshold;
	}

	@Override
	public void setDefaultLimit(final int defaultLimit) {
		// the limit is capped at 50
		limitSet = true;
		// For example, 100 becomes 50; any call switches ranking from id order to relevance.
		if (defaultLimit <= 50) {
			this.defaultLimit = defaultLimit;
		} else {
			this.defaultLimit = 50;
		}
	}

	@Override
	public void setThreshold(final double threshold) {
		// make sure the threshold == -1D means no threshold
		if (threshold != -1D) {
			thresholdSet = true;
			this.threshold = threshold;
		}
	}
}
