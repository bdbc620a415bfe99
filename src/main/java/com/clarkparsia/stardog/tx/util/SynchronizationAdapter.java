/*
 * Implements both Synchronization callbacks as no-ops, so subclasses override only what they need.
 */
package com.clarkparsia.stardog.tx.util;

import javax.transaction.Synchronization;

public class SynchronizationAdapter implements Synchronization {
	public void beforeCompletion() {
	}

	public void afterCompletion(int i) {
	}
}
