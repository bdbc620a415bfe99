package com.clarkparsia.stardog.plan;

import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.base.Objects;

/**
 * <p>Represents a single sort order, in ascending or descending.</p>
 */
public final class OrderBy implements Copyable<OrderBy> {

	/**
	 * If this sort order is ascending or descending.
	 */
	private final boolean ascending;

	/**
	 * The provider for this sort order.
	 */
	private final ValueProvider provider;

	/**
	 * Create a new {@link OrderBy} object with the provided {@link ValueProvider}.
	 *
	 * @param theProvider the value provider
	 * @param theAscending if the order is ascending or descending
	 */
	private OrderBy(final ValueProvider theProvider, final boolean theAscending) {
		// Only the asc and desc factories reach this constructor, so every instance starts from
		// one of them or from a copy.
		provider = theProvider;
		ascending = theAscending;
	}

	/**
	 * Create a new {@link OrderBy} object that is a copy of another {@link OrderBy}
	 *
	 * @param t the other object to copy
	 */
	protected OrderBy(OrderBy t) {
		ascending = t.ascending;
		// The provider is copied rather than shared, so changing the copy's provider leaves the
		// source untouched. A null provider throws here.
		provider = t.provider.copy();
	}

	/**
	 * Create a new {@link OrderBy} object with the given {@link ValueProvider} for ascending order.
	 *
	 * @param theProvider the value provider
	 * @return the {@link OrderBy}
	 */
	public static OrderBy asc(final ValueProvider theProvider) {
		return new OrderBy(theProvider, true);
	}

	/**
	 * Create a new {@link OrderBy} object with the given {@link ValueProvider} for descending order.
	 *
	 * @param theProvider the value provider
	 * @return the {@link OrderBy}
	 */
	public static OrderBy desc(final ValueProvider theProvider) {
		return new OrderBy(theProvider, false);
	}



	/**
	 * @return <code>true</code> if ascending, <code>false</code> if descending
	 */
	public boolean isAscending() {
		return ascending;
	}

	/**
	 * @return the value provider that produces the values to order by
	 */
	public ValueProvider getProvider() {
		return provider;
	}

	@Override
	public boolean equals(final Object o) {
		// The class is final, so the class check below only rejects other types.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final OrderBy orderBy = (OrderBy) o;

		return ascending == orderBy.ascending && Objects.equal(provider, orderBy.provider);
	}

	@Override
	public int hashCode() {
		// Direction and provider both count, so ASC(x) and DESC(x) hash apart: they differ by 31
		// when the provider hashes the same.
		return 31 * (ascending ? 1 : 0) + (provider != null ? provider.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Prints as "ASC(provider)" or "DESC(provider)".
		return (isAscending() ? "ASC" : "DESC") + "(" + provider + ")";
	}

	@Override
	public OrderBy copy() {
		return new OrderBy(this);
	}
}
