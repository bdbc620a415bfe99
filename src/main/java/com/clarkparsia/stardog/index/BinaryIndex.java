package com.clarkparsia.stardog.index;

/**
 * An index over pairs and triples.
 */
public interface BinaryIndex extends NaryIndex<Quad> {

	/**
	 * Returns true iff the index contains the given pair.
	 *
	 * @param pair the pair to test
	 * @return true if the pair is contained in the index
	 */
	boolean contains(final Triple pair) throws IndexException;

	/**
	 * Unlike contains, this does not declare IndexException.
	 */
	long count(final Triple pair);
}
