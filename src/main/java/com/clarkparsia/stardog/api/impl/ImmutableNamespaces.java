/*
 * Holds a fixed list of namespaces copied at construction. It can be iterated, but add and remove
 * always throw UnsupportedOperationException.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Namespaces;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;

import org.openrdf.model.Namespace;

/**
 * <p>Immutable implementation of {@link Namespaces} backed by an immutable java collection.</p>
 *
 *
 */
public class ImmutableNamespaces implements Namespaces {
	private final Collection<Namespace> namespaces;

	public ImmutableNamespaces(final Namespace... namespaces) {
		// The copy means later changes to the caller's array or iterable are not seen; Guava's
		// copyOf rejects null elements.
		this.namespaces = ImmutableList.copyOf(namespaces);
	}

	public ImmutableNamespaces(final Iterable<Namespace> namespaces) {
		this.namespaces = ImmutableList.copyOf(namespaces);
	}

	public Iterator<Namespace> iterator() {
		return namespaces.iterator();
	}

	/**
	 * Never changes anything, whatever the prefix.
	 */
	public boolean remove(final String prefix) throws StardogException {
		throw new UnsupportedOperationException();
	}

	public boolean add(final String prefix, final String uri) throws StardogException {
		throw new UnsupportedOperationException();
	}
}
