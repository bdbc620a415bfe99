/*
 * Caps on how many documents an index may hold and how many hits a query returns; UNLIMITED
 * answers each type's largest value.
 */
package com.clarkparsia.stardog.index.search.waldo;

public interface SearchLimit {
	SearchLimit UNLIMITED = new SearchLimit() {
		@Override
		public int getQueryLimit() {
			return Integer.MAX_VALUE;
		}

		@Override
		public long getIndexLimit() {
			return Long.MAX_VALUE;
		}
	};

	long getIndexLimit();

	int getQueryLimit();
}
