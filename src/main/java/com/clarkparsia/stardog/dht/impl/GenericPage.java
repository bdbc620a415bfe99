/*
 * Stores hash entries in a fixed-size byte array laid out as a slotted page. Offset 0 holds a
 * 2-byte entry count, then each entry has a 4-byte slot with its key and value start offsets, then
 * one more slot holds the overflow page address, while key and value bytes are packed downward
 * from the end of the array. putEntry appends and remove compacts. splitInto keeps entries whose
 * key hashes to this page's address, moves the rest to a new page, and rebuilds any overflow chain
 * through redistributeOverflow. m_dataStart and m_freeSpace are derived state that readFrom
 * rebuilds from the slots.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

class GenericPage extends HashPage {
	/**
	 * Creates pages sized to the table's page size and names itself after this class.
	 */
	public static final Factory FACTORY = new Factory() {
		@Override
		public HashPage createPage(PagedDiskHashTable dht) {
			return new GenericPage(dht);
		}

		@Override
		public int sizeFor(int pageSize) {
			return pageSize + 40;
		}

		@Override
		public String toString() {
			return GenericPage.class.getSimpleName() + "Factory";
		}
	};

	private static final Serializers.ShortSerializer shortSerializer = Serializers.SHORT;

	/**
	 * Page image, dht.pageSize bytes long, written to and read from the file as a whole.
	 */
	protected final byte[] data;
	/**
	 * Bytes between the end of the slot area (including the trailing overflow slot) and
	 * m_dataStart.
	 */
	private short m_freeSpace;
	/**
	 * Lowest offset used by entry bytes: the last entry's value offset, or data.length when the
	 * page is empty.
	 */
	private short m_dataStart;

	GenericPage(final PagedDiskHashTable dht) {
		super(dht);
		data = new byte[dht.pageSize];
	}

	/**
	 * Prepare this page for reuse, and associate it with blockAddress.
	 */
	@Override
	void reset(final int blockAddress) {
		super.reset(blockAddress);
		// An empty page keeps no entry bytes, so data starts at the array end.
		m_dataStart = (short) data.length;
		m_freeSpace = computeFreeSpace();
	}

	GenericPage getOverflowPage() {
		return (GenericPage) overflow;
	}

	private short computeFreeSpace() {
		// Subtracts 4 bytes per slot plus 6 for the count header and the trailing overflow slot;
		// an empty 4096-byte page has 4096 - 0 - 6 = 4090 free.
		return (short) (m_dataStart - (entryCount << 2) - 6);
	}

	private short readShort(final int offset) {
		return shortSerializer.deserialize(data, offset);
	}

	private void writeShort(final int offset, final short value) {
		shortSerializer.serialize(value, data, offset);
	}

	@Override
	void putEntry(final EntryCursor cursor) {
		// assuming we've already decided this page has room
		final int slotOffset = (entryCount << 2) + 2;
		// The new slot follows the existing ones: with 3 entries it starts at 3*4+2 = 14, key
		// offset at 14 and value offset at 16, over the old overflow slot, which writeTo rewrites
		// after the last entry.
		if (cursor instanceof Entry) {
			// An Entry views bytes inside another array, so copying uses its offsets; the key goes
			// first at the higher address and the value just below it, which is why a key's length
			// is later taken as the previous value offset minus its own offset.
			final Entry entry = (Entry) cursor;

			m_dataStart -= entry.keyLength;
			System.arraycopy(entry.data, entry.keyOffset, data, m_dataStart,
				entry.keyLength);
			writeShort(slotOffset, m_dataStart);

			m_dataStart -= entry.valueLength;
			System.arraycopy(entry.data, entry.valueOffset, data, m_dataStart,
				entry.valueLength);
			writeShort(slotOffset + 2, m_dataStart);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
					"Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s",
					address, entryCount, slotOffset, slotOffset + 2, m_dataStart
							+ entry.valueLength, entry.keyLength, m_dataStart,
					entry.valueLength, entry));
			}
		}
		else {
			// Other cursors supply separate key and value arrays, copied from index 0.
			m_dataStart -= cursor.keyLength();
			System.arraycopy(cursor.key(), 0, data, m_dataStart, cursor.keyLength());
			writeShort(slotOffset, m_dataStart);

			m_dataStart -= cursor.valueLength();
			System.arraycopy(cursor.value(), 0, data, m_dataStart,
				cursor.valueLength());
			writeShort(slotOffset + 2, m_dataStart);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
					"Put Page: %d Size: %d Pointers: %d/%d Offset: %d[%d]/%d[%d] %s",
					address, entryCount, slotOffset, slotOffset + 2, m_dataStart
							+ cursor.valueLength(), cursor.keyLength(), m_dataStart,
					cursor.valueLength(), cursor));
			}
		}
		entryCount++;
		// Callers must have checked hasRoomFor first; nothing here stops m_dataStart from running
		// into the slot area.
		m_freeSpace -= entryFootprint(cursor);
		setDirty(true);
	}

	@Override
	void splitInto(final HashPage newPage) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Splitting page: %d (%d elements) to page: %d",
				address, getEntryCount(), newPage.address));
		}
		final GenericPage page = (GenericPage) newPage;
		// entriesStart is the lowest byte of the kept, compacted entries and entriesEnd the upper
		// bound of the next entry to read; the gap between them is space freed by moved entries.
		int entriesStart = (short) data.length;
		int entriesEnd = (short) data.length;
		short newCount = 0;

		final Entry entry = new Entry(data);

		for(int i = 0; i < entryCount; i++) {
			entry.keyOffset = readKeyOffset(i);
			entry.valueOffset = readValueOffset(i);
			// The key runs up to the previous entry's value start and the value up to its own key
			// start.
			entry.keyLength = entriesEnd - entry.keyOffset;
			entry.valueLength = entry.keyOffset - entry.valueOffset;
			if (dht.hash(data, entry.keyOffset, entry.keyLength) == address) {
				// Example with a 64-byte page: entry 0 (key 60..64, value 56..60) moves out, so
				// entriesEnd becomes 56; entry 1 (key 52..56, value 48..52) stays, growth is 8,
				// its bytes shift to 56..64 and slot 0 becomes key 60, value 56.
				short growth = (short) (entriesStart - entriesEnd);
				if (growth > 0) {
					entriesStart = entry.valueOffset + growth;
					System.arraycopy(data, entry.valueOffset, data, entriesStart,
						entriesEnd - entry.valueOffset);
					writeKeyOffset(newCount, (short) (entriesStart + entry.valueLength));
					writeValueOffset(newCount, (short) entriesStart);
				}
				else {
					// No entry has moved out yet, so this one stays in place and its slot index
					// already equals newCount.
					entriesStart = entry.valueOffset;
				}
				newCount++;
			}
			else {
				// putEntry is called directly here, without a hasRoomFor check on the new page.
				page.putEntry(entry);
			}

			entriesEnd = entry.valueOffset;
		}

		if (overflow != null) {
			// With an overflow chain, this page's new count and data start are stored by
			// redistributeOverflow, which then reinserts the chain's entries.
			redistributeOverflow(page, entriesStart, newCount);
		}
		else {
			entryCount = newCount;
			m_freeSpace = (short) (entriesStart - (entryCount << 2) - 6);
			m_dataStart = (short) entriesStart;
		}
		setDirty(true);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format(
				"Splitted page %d (%d elements) to page %d (%d elements)", address,
				getEntryCount(), page.address, page.getEntryCount()));
			dumpPage();
			newPage.dumpPage();
		}
	}

	@Override
	String describe() {
		return String.format("Page: %d Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d",
			address, entryCount, overflow != null ? "+" : "", m_freeSpace,
			m_dataStart, hashCode(), overflow == null ? -1 : overflow.hashCode());
	}

	/**
	 * Walks the overflow chain page by page. Each input page gets its final count and data start
	 * and is detached from its successor. The successor becomes the next input and is marked
	 * empty, while its entries, still present in its bytes, are reinserted behind this page or
	 * behind movePage. insertReturningPage appends overflow pages as each one fills. On the first
	 * pass the state stored is this page's compacted state from splitInto.
	 */
	void redistributeOverflow(GenericPage movePage, int entriesStart, short newCount)
		throws IOException {
		int moveAddress = movePage.address;
		GenericPage ovflInputPage = this;
		GenericPage newOverflowPage = this;
		GenericPage freePage = null;

		while (ovflInputPage.overflow != null) {
			if (ovflInputPage.overflow != null) {
				ovflInputPage.entryCount = newCount;
				ovflInputPage.m_freeSpace = (short) (entriesStart
						- (ovflInputPage.entryCount << 2) - 6);
				ovflInputPage.m_dataStart = (short) entriesStart;

				final GenericPage nextOvflInputPage = (GenericPage) ovflInputPage.overflow;
				ovflInputPage.overflow = null;
				ovflInputPage = nextOvflInputPage;
				entriesStart = ovflInputPage.data.length;
				newCount = 0;

				// Freeing a transient page waits one step so its bytes stay readable while its
				// entries are reinserted; the last one is freed after the loop.
				if (freePage != null) {
					dht.freeOverflowPage(freePage);
					freePage = null;
				}
				// transient overflow pages are released once their entries have been moved
				if (ovflInputPage.isTransient()) {
					freePage = ovflInputPage;
				}
			}

			int entriesEnd = (short) data.length;
			final Entry entry = new Entry(ovflInputPage.data);
			for(int i = 0; i < ovflInputPage.entryCount; i++) {
				entry.keyOffset = ovflInputPage.readKeyOffset(i);
				entry.valueOffset = ovflInputPage.readValueOffset(i);
				entry.keyLength = entriesEnd - entry.keyOffset;
				entry.valueLength = entry.keyOffset - entry.valueOffset;
				final int hashAddress = dht.hash(entry.data, entry.keyOffset, entry.keyLength);
				if (hashAddress == address) {
					newOverflowPage = (GenericPage) newOverflowPage.insertReturningPage(entry);
				}
				else {
					// Every key in the chain must hash to one of the two pages taking part in the
					// split.
					assert hashAddress == moveAddress : hashAddress + " != {" + address + ", "
							+ moveAddress + "}";
					movePage = (GenericPage) movePage.insertReturningPage(entry);
				}

				entriesEnd = entry.valueOffset;

			}
		}

		if (freePage != null) {
			dht.freeOverflowPage(freePage);
		}
	}

	/**
	 * Entry bytes plus the entry's 4-byte slot.
	 */
	int entryFootprint(EntryCursor cursor) {
		return cursor.entryLength() + 4;
	}

	@Override
	boolean hasRoomFor(final EntryCursor cursor) {
		// Strict less-than leaves at least one byte free after the insert.
		return entryFootprint(cursor) < m_freeSpace;
	}

	/**
	 * Slot i starts at i*4+2, with the key offset there and the value offset two bytes later;
	 * index entryCount addresses the overflow slot.
	 */
	short readKeyOffset(final int index) {

		return readShort((index << 2) + 2);
	}

	void writeKeyOffset(final int index, final short offset) {
		writeShort((index << 2) + 2, offset);
	}

	short readValueOffset(final int index) {
		return readShort((index << 2) + 4);
	}

	void writeValueOffset(final int index, final short offset) {
		writeShort((index << 2) + 4, offset);
	}

	protected void remove(int index) throws IOException {
		// The entry spans from its value offset up to the previous entry's value offset, or to the
		// array end for index 0.
		int endOff = index == 0 ? data.length : readValueOffset(index - 1);
		short offset = readValueOffset(index);
		int size = endOff - offset;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
				"Remove Page: %d Index: %d Size: %d Offset: %d[%d]", address, index,
				entryCount, offset, size));
		}

		if (index < entryCount - 1) {
			// Bytes of later entries, between m_dataStart and this entry, shift up by size to
			// close the gap, and their slots move down one index with offsets raised by size;
			// removing the last entry only moves m_dataStart.
			System.arraycopy(data, m_dataStart, data, m_dataStart + size, offset
					- m_dataStart);

			for(int i = index; i < entryCount - 1; i++) {
				writeValueOffset(i, (short) (readValueOffset(i + 1) + size));
				writeKeyOffset(i, (short) (readKeyOffset(i + 1) + size));
			}
		}

		entryCount--;
		m_dataStart += size;
		// Reclaims both the entry bytes and its 4-byte slot.
		m_freeSpace += size + 4;
		setDirty(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<EntryCursor> iterator() {
		// Walks this page and then each overflow page, reusing one Entry for every element, so a
		// returned entry is valid only until the next call or a change to the page.
		return new Iterator<EntryCursor>() {
			GenericPage page;
			int index;
			int count;
			int pointer;
			int end;
			boolean hasCurrent;

			Entry entry = new Entry(null);
			{
				resetTo(GenericPage.this);
			}

			private void resetTo(GenericPage p) {
				entry.data = p.data;
				page = p;
				index = 0;
				count = page.entryCount;
				pointer = 2;
				// end is the upper bound of the next key, starting at the array end.
				end = GenericPage.this.data.length;
				hasCurrent = false;
			}

			@Override
			public boolean hasNext() {
				return index < count || page.overflow != null;
			}

			@Override
			public Entry next() {
				// Switches to the overflow page once the current page's entries are used up.
				if (index == count) {
					if (page.overflow == null)
						throw new NoSuchElementException();
					resetTo(page.getOverflowPage());
				}

				if (pointer + 2 >= page.data.length)
					throw new ArrayIndexOutOfBoundsException();

				entry.keyOffset = page.readShort(pointer);
				entry.keyLength = end - entry.keyOffset;
				entry.valueOffset = page.readShort(pointer + 2);
				entry.valueLength = entry.keyOffset - entry.valueOffset;
				end = entry.valueOffset;
				pointer += 4;
				index++;
				hasCurrent = true;
				return entry;
			}

			@Override
			public void remove() {
				if (hasCurrent == false)
					throw new NoSuchElementException();

				try {
					// index - 1 is the slot of the entry returned last on the current page; the
					// iterator's own counters keep their values.
					page.remove(index - 1);
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
				finally {
					hasCurrent = false;
				}
			}
		};
	}

	@Override
	int readFrom(RandomAccessFile file) throws IOException {
		long pos = file.getFilePointer();
		// A read at end of file (-1) is accepted and leaves the array unchanged; any other short
		// read fails.
		int n = file.read(data);

		if (n != -1 && n != data.length)
			throw new IOException("Error reading page " + address + " expected "
					+ data.length + " read " + n);

		int overflowAddress = 0;

		entryCount = readShort(0);
		// Derived fields are rebuilt from the slots, since only the array is stored.
		m_dataStart = entryCount > 0 ? readValueOffset(entryCount - 1) : (short) data.length;
		m_freeSpace = computeFreeSpace();

		// The slot after the last entry holds the overflow address as high and low 16-bit halves;
		// a zero high half means no overflow, e.g. halves 1 and 2 give 0x00010002 = 65538.
		if (readKeyOffset(entryCount) != 0)
			overflowAddress = ((readKeyOffset(entryCount) & 0xFFFF) << 16)
					| (readValueOffset(entryCount) & 0xFFFF);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
				"Read page: %d from %d (%d elements) (ovfl: %d)", address, pos,
				entryCount, overflowAddress));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: " + Arrays.toString(data));
		}
		return overflowAddress;
	}

	@Override
	void writeTo(RandomAccessFile file) throws IOException {
		setDirty(false);

		assert entryCount == 0 || m_dataStart == readValueOffset(entryCount - 1) : entryCount
				+ " " + m_dataStart + " " + readValueOffset(entryCount - 1) + " "
				+ readKeyOffset(entryCount - 1);

		assert entryCount == 0 || m_freeSpace == computeFreeSpace();

		writeShort(0, entryCount);

		// An overflow page's address needs a nonzero high half, or readFrom would read it back as
		// no overflow.
		if (overflow == null) {
			writeKeyOffset(entryCount, (short) 0);
			writeValueOffset(entryCount, (short) 0);
		}
		else {
			assert (short) (overflow.address >>> 16) != 0;
			writeKeyOffset(entryCount, (short) (overflow.address >>> 16));
			writeValueOffset(entryCount, (short) overflow.address);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(
				"Write page: %d (ovfl: %d) to %d (%d elements)", address,
				(overflow == null) ? 0 : overflow.address, file.getFilePointer(),
				entryCount));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Page data: " + Arrays.toString(data));
		}
		// The write position comes from the table, not from the current file pointer.
		file.seek(dht.pageOffset(this));
		file.write(data);
	}

	@Override
	HashPage getOverflow() {
		return getOverflowPage();
	}

}
