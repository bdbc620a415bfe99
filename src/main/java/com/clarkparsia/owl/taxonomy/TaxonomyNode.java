package com.clarkparsia.owl.taxonomy;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * <p>A node of a {@link Taxonomy}: a set of equivalent members with the nodes directly above and below
 * it.</p>
 *
 * @param <T> the type of the members
 */
public final class TaxonomyNode<T> {

	private final Set<T> mMembers;

	final Set<TaxonomyNode<T>> mSupers = Sets.newLinkedHashSet();

	final Set<TaxonomyNode<T>> mSubs = Sets.newLinkedHashSet();

	/**
	 * Every node strictly above this one
	 */
	final Set<TaxonomyNode<T>> mAncestors = Sets.newLinkedHashSet();

	/**
	 * Every node strictly below this one
	 */
	final Set<TaxonomyNode<T>> mDescendants = Sets.newLinkedHashSet();

	TaxonomyNode(final Set<T> theMembers) {
		mMembers = Collections.unmodifiableSet(theMembers);
	}

	/**
	 * @return the members of this node, equivalent to each other
	 */
	public Set<T> getMembers() {
		return mMembers;
	}

	/**
	 * @return the nodes directly above this one
	 */
	public Set<TaxonomyNode<T>> getSupers() {
		return Collections.unmodifiableSet(mSupers);
	}

	/**
	 * @return the nodes directly below this one
	 */
	public Set<TaxonomyNode<T>> getSubs() {
		return Collections.unmodifiableSet(mSubs);
	}

	@Override
	public String toString() {
		return mMembers.toString();
	}
}
