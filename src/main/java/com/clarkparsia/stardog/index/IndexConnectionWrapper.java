package com.clarkparsia.stardog.index;

/**
 * <p>The handle of an index connection that an index can track, keyed by the handle, so that the underlying
 * connection can be closed once the handle is no longer used.</p>
 */
final class IndexConnectionWrapper extends DelegatingIndexConnection {

	IndexConnectionWrapper(final IndexConnection theConnection) {
		super(theConnection);
	}
}
