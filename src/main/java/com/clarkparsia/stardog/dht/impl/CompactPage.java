package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * Pages of this type have a very simple variable-length entry layout, n_size[1b]|k[Vb]|v[Vb] where n_size will be 1 byte with
 * the high half holding the key length and the low half the value length.
 * </p>
 */
abstract class CompactPage extends HashPage {
    /**
     * How many bytes are currently being used by the entries on this page (plus reserved size). Entry offset is the position where
     * the next bytes can be put, if it overflows the page size then it won't fit.
     */
    protected short offset;

    /**
     * Byte overhead per entry in the page. This is the startup byte
     */
    protected static final int ENTRY_OVERHEAD_SIZE = 1;

    /**
     * Page header: entry count (short), offset (short) and overflow page address (int)
     */
    protected static final int RESERVED_SIZE = 8;

    CompactPage(PagedDiskHashTable dht) {
        super(dht);
    }

    @Override
    void reset(final int address) {
        super.reset(address);
        // Entries start right after the header.
        offset = RESERVED_SIZE;
    }

    /**
     * Only an overflow page can be removed from a chain and handed back to the table; primary pages stay at their address.
     */
    boolean canRemove() {
        return isTransient();
    }

    CompactPage overflowPage() {
        return (CompactPage) overflow;
    }

    final int getPageSize() {
        return dht.pageSize;
    }

    int freeSpace() {
        return getPageSize() - offset;
    }

    int entrySize(EntryCursor entry) {
        return entry.entryLength() + ENTRY_OVERHEAD_SIZE;
    }

    @Override
    boolean hasRoomFor(EntryCursor entry) {
        // Strict less-than: an entry that would end exactly at the page size is refused. For
        // example, pageSize 1024, offset 1000 and a 24-byte entry do not fit.
        return offset + entrySize(entry) < getPageSize();
    }


    byte encodeLengths(EntryCursor cursor) {
        // Each length must be 0..15. A key length of 16 is lost by the byte cast, and a value
        // length over 15 corrupts the key nibble. For example, key 3 and value 5 give 0x35.
        return (byte) ((cursor.keyLength() << 4) | (cursor.valueLength()));
    }

    int keyLengthOf(byte size) {
        // Masking first avoids sign extension of the byte. For example, 0x8A gives key 8 and value
        // 10.
        return (size & 0xf0) >> 4;
    }

    int valueLengthOf(byte size) {
        return size & 0x0f;
    }

    /**
     * Remove the entry found starting at that distance from the beginning of the pages
     *
     * @param offset The offset to where the entry is
     * @throws IOException
     */
    abstract void remove(int offset) throws IOException;

    @Override
    String describeEntry(EntryCursor e) {
        StringBuilder b = new StringBuilder();
        b.append('[');
        b.append(Serializers.VAR_LONG.deserialize(e.key()));
        b.append("->");
        b.append(Serializers.VAR_LONG.deserialize(e.value()));
        b.append(']');
        return b.toString();

    }

    @Override
    String describe() {
        return String.format("Page: %d %s Size: %d%s Free: %d Offset: %d ID: %d OverflowID: %d", address, canRemove() ? "(O)" : "", entryCount, (overflow != null ? "+" : ""), freeSpace(), offset, hashCode(), overflow == null ? 0 : overflow.address);
    }

    @Override
    HashPage getOverflow() {
        return overflowPage();
    }

    /**
     * Walks this page and then its overflow chain. next() returns the same entry object each time,
     * so its data is only valid until the following call.
     */
    abstract class RangeEntryIterator<P extends CompactPage, E extends RangeEntry> implements Iterator<EntryCursor> {
        protected E entry;

        private boolean canRemove;

        private P currentPage;
        private int entryIndex;
        private int readOffset;

        RangeEntryIterator(P initialPage, E e) {
            entry = e;
            setPage(initialPage);
        }

        protected abstract void setEntryData(P page);

        protected abstract byte getEntryLength(P page, int readOffset);

        private void setPage(P page) {
            setEntryData(page);
            currentPage = page;
            entryIndex = 0;
            readOffset = RESERVED_SIZE;
            canRemove = false;
        }

        @Override
        public boolean hasNext() {
            // True whenever an overflow page is linked, even if that page holds no entries.
            return entryIndex < currentPage.entryCount || currentPage.overflow != null;
        }

        @Override
        public EntryCursor next() {
            if (entryIndex == currentPage.entryCount) {
                if (currentPage.overflow != null) {
                    setPage((P) currentPage.overflowPage());
                } else {
                    throw new NoSuchElementException();
                }
            }

            // Skip the length byte; the key follows it.
            byte entryLength = getEntryLength(currentPage, readOffset++);

            entry.keyOffset = readOffset;
            entry.keyLength = keyLengthOf(entryLength);
            entry.valueOffset = readOffset + entry.keyLength;
            entry.valueLength = valueLengthOf(entryLength);
            readOffset = entry.valueOffset + entry.valueLength;

            entryIndex++;
            canRemove = true;
            return entry;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new NoSuchElementException();
            }

            try {
                // Rollback to include the entry size byte
                int entryStart = readOffset - entry.entryLength() - 1;
                currentPage.remove(entryStart);
                // The following entries were shifted left, so continue from where the removed one began
                readOffset = entryStart;
                entryIndex--;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                canRemove = false;
            }
        }
    }
}
