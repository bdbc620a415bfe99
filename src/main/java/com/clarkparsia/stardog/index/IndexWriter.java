package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.tx.SupportsTransactions;

/**
 * <p>Writing access to an index.</p>
 */
public interface IndexWriter extends IndexAccessor, SupportsTransactions<IndexException> {

  /**
	 * Add a statement to this index.
	 *
	 * @param subj the subject for the statement
   * @param pred the predicate for the statement
   * @param obj the object for the statement
   * @param context the context for the statement
   *
   * @throws IndexException
	 */
	public void add(long subj, long pred, long obj, long context) throws IndexException;

	/**
	 * Remove a statement from this index.
	 *
	 * @param subj the subject for the statement
	 * @param pred the predicate for the statement
	 * @param obj the object for the statement
	 * @param context the context for the statement
	 * @throws IndexException
	 */
	public void remove(long subj, long pred, long obj, long context) throws IndexException;

  /**
	 * Clears all information in this index, reset it to be an empty index.
	 *
	 * @throws IndexException
	 */
	void clear() throws IndexException;

  /**
   * Typed as IndexReader, so the result can be passed to the reader-based helpers such as
   * IndexUtils.selectOrder and typeOf.
   */
  IndexReader getReader();
}
