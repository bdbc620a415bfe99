/*
 * Keeps loaded pages by address in a concurrent map, so lookups, adds and removals can come from
 * several threads. Assertions require that added pages are not transient and that an address holds
 * only one page at a time.
 */
package com.clarkparsia.stardog.dht.impl;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HashPageCache implements Iterable<HashPage> {
	
	public static final Logger LOGGER = LoggerFactory.getLogger(HashPageCache.class);

	private ConcurrentMap<Integer, HashPage> pages;
	
	protected transient int modCount = 0;

	@SuppressWarnings("unchecked")
	public HashPageCache(final int capacity) {
		// The initial map capacity is capped at 65536 whatever capacity is asked for.
		pages = new ConcurrentHashMap<Integer, HashPage>(Math.min(65536, capacity));
	}
		
	public int size() {
		return pages.size();
	}
	
	public HashPage get(final int address) {
		return pages.get(address);
	}

	public HashPage remove(final int addr) {
		return pages.remove(addr);
	}
	
	public void add(final HashPage page) {
		assert !page.isTransient();
		final HashPage oldpage = pages.put(page.address, page);
		assert oldpage == null;
	}

	@Override
	public Iterator<HashPage> iterator() {
		// Returns the map's weakly consistent view of its values.
		return pages.values().iterator();
	}

}
