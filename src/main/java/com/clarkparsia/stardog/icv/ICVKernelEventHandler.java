/*
 * Clears the stored constraints of a database when a kernel event reports that the database is
 * dropped. The event's value names the constraint store to open, and the store is reached through
 * the injected ConstraintDbProvider.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.KernelEvent;
import com.clarkparsia.stardog.KernelExtension;
import com.clarkparsia.stardog.StardogException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the constraints of a database when it is dropped.
 */
@Singleton
final class ICVKernelEventHandler implements KernelExtension {

	private static final Logger LOG = LoggerFactory.getLogger(ICVKernelEventHandler.class);

	private final ConstraintDbProvider constraintDbProvider;

	@Inject
	ICVKernelEventHandler(final ConstraintDbProvider constraintDbProvider) {
		this.constraintDbProvider = constraintDbProvider;
	}

	public <T> void handleEvent(final KernelEvent<T> event) throws StardogException {
		// Only DropDatabase is handled; any other event type does nothing.
		switch (event.getType()) {
			case DropDatabase : {
				try {
					final ConstraintDb db = constraintDbProvider.openConstraintDb(((String) event.getValue()));
					try {
						db.clearConstraints();
					}
					finally {
						// Closing in finally releases the store even when clearing fails. A
						// StardogException from opening, clearing or closing is logged and not
						// passed to the caller.
						db.close();
					}
				}
				catch (StardogException e) {
					LOG.error("There was an error while dropping the constraints.", e);
				}
			}
		}
	}
}
