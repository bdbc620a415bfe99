package com.clarkparsia.common.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of an object. Iterating gives the listeners in the order they were added; listeners
 * may be added while the list is iterated, which the running iteration does not see.
 *
 * @param <L> the type of the listeners
 */
public final class ListenerSupport<L> implements Iterable<L> {

	private final CopyOnWriteArrayList<L> mListeners = new CopyOnWriteArrayList<L>();

	private ListenerSupport() {
	}

	/**
	 * Creates an empty set of listeners.
	 */
	public static <L> ListenerSupport<L> create() {
		return new ListenerSupport<L>();
	}

	/**
	 * Adds a listener, unless it was added before.
	 *
	 * @param theListener the listener
	 */
	public void addListener(final L theListener) {
		mListeners.addIfAbsent(theListener);
	}

	@Override
	public Iterator<L> iterator() {
		return mListeners.iterator();
	}
}
