/*
 * Wraps another Synchronization and forwards both callbacks to it, passing the completion status
 * through unchanged.
 */
package com.clarkparsia.stardog.tx.util;

import javax.transaction.Synchronization;

public class InterposedSynchronization implements Synchronization {

	private Synchronization delegate;
	
	public InterposedSynchronization(Synchronization sync) {
		this.delegate = sync;
	}
	
	public void beforeCompletion() {
		delegate.beforeCompletion();
	}

	public void afterCompletion(int i) {
		delegate.afterCompletion(i);
	}
}
