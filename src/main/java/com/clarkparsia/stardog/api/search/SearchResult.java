package com.clarkparsia.stardog.api.search;

import com.clarkparsia.common.base.Copyable;

import org.openrdf.model.Resource;

/**
 * Immutable value holding one search hit with its score and its position in the results; equals
 * and hashCode cover all three fields.
 */
public final class SearchResult implements Copyable<SearchResult> {
	//the actual hit
	private final Resource hit;
	//the score of the hit
	private final double score;
	//the index of the hit in the results
	private final int index;
	
	private SearchResult(Resource theHit, double theScore, int theIndex) {
		hit = theHit;
		score = theScore;
		index = theIndex;
	}
	
	public static SearchResult create(Resource theHit, double theScore, int theIndex) {
		return new SearchResult(theHit, theScore, theIndex);
	}
	
	/**
	 * The copy is a new instance that shares the same Resource reference; the hit itself is not
	 * duplicated.
	 */
	public SearchResult copy() {
		return new SearchResult(hit, score, index);
	}
	
	/**
	 * <p>Return the score of the hit in the search results</p>
	 * 
	 * @return the score of the hit
	 */
	public double getScore() {
		return score;
	}
	
	/**
	 * <p>Return the index of the hit in the search results</p>
	 * 
	 * @return the index of the hit
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * <p>Return the actual hit resource in the search results</p>
	 * 
	 * @return the Resource which was in a hit in the search results
	 */
	public Resource getHit() {
		return hit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SearchResult that = (SearchResult) o;

		if (index != that.index) {
			return false;
		}
		// Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0.
		if (Double.compare(that.score, score) != 0) {
			return false;
		}
		if (hit != null ? !hit.equals(that.hit) : that.hit != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Both 0.0 and -0.0 hash to 0 here, while equals separates them; this is allowed because
		// only equal objects must share a hash.
		temp = score != +0.0d ? Double.doubleToLongBits(score) : 0L;
		result = (int) (temp ^ (temp >>> 32));
		result = 31 * result + index;
		result = 31 * result + (hit != null ? hit.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return getScore() + " " + getHit();
	}
}
