package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;

/**
 * <p>All the {@link ConnectionView connection views} known to Stardog; used by connections to implement
 * {@link Connection#as(Class)}.</p>
 *
 */
public final class ConnectionViews {

	private final Set<ConnectionView> mViews;

	@Inject
	public ConnectionViews(final Set<ConnectionView> theViews) {
		mViews = ImmutableSet.copyOf(theViews);
	}

	/**
	 * Return the view of a connection provided by the first view which can view it as the given type.
	 *
	 * @param theConnection the connection
	 * @param theType the type of the view
	 * @return the view, or null if no view can provide one
	 * @throws StardogException if the view cannot be created
	 */
	@SuppressWarnings("unchecked")
	public <T extends Connection> T as(final Connection theConnection, final Class<T> theType) throws StardogException {
		for (ConnectionView aView : mViews) {
			if (aView.canView(theConnection, theType)) {
				return (T) aView.as(theConnection);
			}
		}

		return null;
	}
}
