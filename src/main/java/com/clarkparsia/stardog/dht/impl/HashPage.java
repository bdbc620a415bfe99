/*
 * Base for pages of the disk hash table: it holds the address, entry count, overflow link and
 * dirty flag, and builds lookup, put and insert on the subclass's iterator, hasRoomFor and
 * putEntry. A page and its overflow pages form a chain that iteration walks in order. Inserts go
 * to the first page in the chain with room, adding an overflow page through the table when needed.
 * Negative addresses mark transient pages.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class HashPage implements Iterable<EntryCursor> {

	interface Factory {
		public HashPage createPage(PagedDiskHashTable dht);

		public int sizeFor(int pageSize);
	}
	
	/**
	 * INSERT adds without a lookup, IF_ABSENT adds only when the key is missing, REPLACE removes
	 * the old entry before adding.
	 */
	enum PutType { IF_ABSENT, REPLACE, INSERT };
	
	public static final Logger LOGGER = LoggerFactory.getLogger(HashPage.class);

	protected int address;
	protected PagedDiskHashTable dht;

	protected HashPage overflow;
	protected short entryCount;
	private boolean m_dirty; // has been modified -- needs to be synced

	HashPage(final PagedDiskHashTable dht) {
		this.dht = dht;
	}

	/**
	 * Prepare this page for reuse at the given address.
	 */
	void reset(final int address) {
		this.address = address;
		m_dirty = false;
		entryCount = 0;
		overflow = null;
	}

	HashPage getOverflow() {
		return overflow;
	}

	void setOverflow(final HashPage overflow) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Set {}.overflow to {}", address, overflow.address);
		}
		setDirty(true);
		this.overflow = overflow;
	}

	boolean isTransient() {
		return address < 0;
	}

	boolean isDirty() {
		return m_dirty;
	}

	void setDirty(final boolean dirty) {
		m_dirty = dirty;
	}

	abstract boolean hasRoomFor(final EntryCursor cursor);

	short getEntryCount() {
		return entryCount;
	}

	abstract void splitInto(final HashPage newPage) throws IOException;

	/**
	 * Scans the whole chain and stops at the first matching key. On remove, key and value are
	 * copied into an ArrayEntry before deletion, because the cursor views page bytes that the
	 * removal shifts.
	 */
	EntryCursor find(final byte[] key, final boolean remove) {
		final Iterator<EntryCursor> iterator = iterator();
		EntryCursor entry = null;
		while(iterator.hasNext()) {
			final EntryCursor cursor = iterator.next();
			if (cursor.keyEquals(key)) {
				if (remove) {
					entry = new ArrayEntry(key, cursor.value());
					iterator.remove();
				}
				else {
					entry = cursor;
				}
				break;
			}
		}
		return entry;
	}

	EntryCursor get(final byte[] key) {
		return find(key, false);
	}

	EntryCursor getAndRemove(final byte[] key) {
		return find(key, true);
	}

	EntryCursor put(final EntryCursor cursor, final PutType putType) throws IOException {
		// Returns the old entry for REPLACE and IF_ABSENT, and null for INSERT or when absent;
		// with IF_ABSENT the returned cursor still views page bytes.
		final EntryCursor current = putType == PutType.INSERT ? null : find(cursor.key(), putType == PutType.REPLACE);
		if (current == null || putType == PutType.REPLACE) {
			insert(cursor);
		}
		return current;
	}

	void insert(final EntryCursor cursor) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.warn(String.format("Put Page: %d Entry: %s",
				address, describeEntry(cursor)));
		}
		
		// traverse the chain of overflow pages until we find one that has room
		// (if there is one)
		HashPage page = this;
		// Stops at the first page with room or at the chain's last page, where insertReturningPage
		// may append a new overflow page.
		while(!page.hasRoomFor(cursor) && page.overflow != null) {
			page = page.getOverflow();
		}
		page.insertReturningPage(cursor);
		dumpPage();
	}

	HashPage insertReturningPage(final EntryCursor cursor) throws IOException {
		HashPage page = this;
		if (page.hasRoomFor(cursor)) {
			page.putEntry(cursor);
		}
		else {
			// If the entry does not fit even into the fresh overflow page, a RuntimeException is
			// thrown.
			page = dht.createOverflowPage(page);
			if (page.hasRoomFor(cursor)) {
				page.putEntry(cursor);
			}
			else {
				throw new RuntimeException("not implemented: put large key/value pair " + cursor.entryLength());
			}
		}
		return page;
	}

	abstract void putEntry(final EntryCursor cursor) throws IOException;

	abstract int readFrom(RandomAccessFile file) throws IOException;

	abstract void writeTo(RandomAccessFile file) throws IOException;

	abstract String describe();

	String describeEntry(final EntryCursor cursor) {
		return cursor.toString();
	}

	void dumpPage() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(describe());
			int count = 0;
			String indent = "";
			HashPage page = this;
			for (EntryCursor cursor : this) {
				LOGGER.debug(indent + page.address + " "
						+ describeEntry(cursor));
				// Counting against each page's entry count tells when iteration has crossed into
				// the next overflow page, which then gets an indented header.
				if (++count == page.getEntryCount()) {
					page = page.overflow;
					count = 0;
					indent += "   ";
					if (page != null) {
						LOGGER.debug(indent + page.describe());
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Page[" + address + "]";
	}

}
