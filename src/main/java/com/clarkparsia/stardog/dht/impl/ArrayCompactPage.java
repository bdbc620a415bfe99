/*
 * Keeps one hash-table bucket as a byte array the size of a page: an 8-byte header (entry count,
 * write offset, overflow page address) followed by packed entries. Each entry is one length byte
 * (key length in the high nibble, value length in the low nibble) followed by the key bytes and
 * then the value bytes. putEntry appends at the write offset, remove closes the gap by shifting
 * later bytes left, and splitInto compacts the entries that stay and moves the rest to another
 * page. Overflow pages hold the same layout. readFrom and writeTo move the whole array to and from
 * the file at the page's file offset.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>Compact page using byte[] internally</p>
 */
class ArrayCompactPage extends CompactPage {
    public static final HashPage.Factory FACTORY = new HashPage.Factory() {
        @Override
        public HashPage createPage(PagedDiskHashTable disk) {
            return new ArrayCompactPage(disk);
        }

        @Override
        public int sizeFor(int pageSize) {
            return pageSize + 40;
        }

        @Override
        public String toString() {
            return ArrayCompactPage.class.getSimpleName() + "Factory";
        }
    };

    /**
     * The whole on-disk page image, header included; its length is dht.pageSize.
     */
    protected final byte[] page;

    ArrayCompactPage(PagedDiskHashTable dht) {
        super(dht);
        this.page = new byte[dht.pageSize];
    }

    /**
     * Assumes every page in the overflow chain is also an ArrayCompactPage; any other type throws
     * ClassCastException here.
     */
    ArrayCompactPage overflowArrayPage() {
        return (ArrayCompactPage) overflow;
    }

    @Override
    void putEntry(EntryCursor entry) {
        // No bounds check is made, so the caller must have confirmed hasRoomFor first. Each length
        // must fit in four bits (0 to 15) to survive encodeLengths; for example, key 3 and value 5
        // give the byte 0x35 and use 9 bytes in total.
        page[offset] = encodeLengths(entry);
        offset++;
        // An Entry is copied straight from its backing array ranges; other cursors go through
        // key() and value().
        if (entry instanceof Entry) {
            Entry e = (Entry) entry;
            System.arraycopy(e.data, e.keyOffset, page, offset, e.keyLength);
            offset += e.keyLength;
            System.arraycopy(e.data, e.valueOffset, page, offset, e.valueLength);
            offset += e.valueLength;
        } else {
            System.arraycopy(entry.key(), 0, page, offset, entry.keyLength());
            offset += entry.keyLength();
            System.arraycopy(entry.value(), 0, page, offset, entry.valueLength());
            offset += entry.valueLength();
        }
        entryCount++;
        setDirty(true);
    }

    @Override
    void splitInto(final HashPage otherPage) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting bucket: %d (%d elements) to bucket: %d", address, getEntryCount(), otherPage.address));
        }
        ArrayCompactPage to = (ArrayCompactPage) otherPage;
        // start is where the next entry is read and compact is where the next kept entry must end
        // up; both begin just past the header.
        int remaining = 0;
        int start = RESERVED_SIZE;
        int compact = start;
        // One Entry is reused over this page's array and is re-pointed at each entry as the loop
        // goes.
        Entry entry = new Entry(page);

        for (int i = 0; i < entryCount; i++) {
            byte sizeAndLengths = page[start];
            entry.keyOffset = start + 1;
            entry.keyLength = keyLengthOf(sizeAndLengths);
            entry.valueOffset = entry.keyOffset + entry.keyLength;
            entry.valueLength = valueLengthOf(sizeAndLengths);

            int hash = dht.hash(page, entry.keyOffset, entry.keyLength);

            // An entry stays only if its key hashes to this page's address; every other entry goes
            // to the other page.
            if (hash == address) {
                // Earlier moves left a gap, so the whole rest of the page, unread entries
                // included, is shifted left so that this entry starts at compact. For example,
                // with a 4-byte entry moved out of offset 8, start is 12 and compact is 8; a kept
                // 6-byte entry is shifted to 8, and start and compact both become 14.
                if (start > compact) {
                    System.arraycopy(page, start, page, compact, page.length - start);
                }
                start = compact + entrySize(entry);
                compact = start;
                remaining++;
            } else {
                to.putEntry(entry);
                // A moved entry's bytes are left behind and are only skipped over; compact stays
                // put so the next kept entry overwrites them.
                start = entry.valueOffset + entry.valueLength;
            }
        }

        // Bytes beyond the new offset are stale and are ignored because the entry count and offset
        // bound every read.
        entryCount = (short) remaining;
        offset = (short) compact;

        // Entries in the overflow chain must be sorted between the two addresses as well.
        if (overflow != null) {
            redistributeOverflow(to);
        }

        setDirty(true);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Splitted bucket %d (%d elements) to bucket %d (%d elements)", address, getEntryCount(), otherPage.address, otherPage.getEntryCount()));
            dumpPage();
            otherPage.dumpPage();
        }
    }

    /**
     * Move all entries from overflow pages that belong with the thisPage to that one and all those that belong to the original page
     * but not with this page, to the {@code otherPage}
     *
     * @param otherPage The other page involved in the split
     * @throws IOException
     */
    void redistributeOverflow(final ArrayCompactPage otherPage) throws IOException {
        final int otherAddress = otherPage.address;
        ArrayCompactPage ovflPage = overflowArrayPage();
        ArrayCompactPage thisPage = this;
        // Cursor for inserts into the other page, which moves along its chain as entries are
        // added.
        ArrayCompactPage page = otherPage;     // not to mess with the 'otherPage' param
        // The old chain is detached from this page and is still reachable through ovflPage while
        // it is being drained.
        overflow = null;

        while (ovflPage != null) {
            int start = RESERVED_SIZE;
            Entry entry = new Entry(ovflPage.page);
            for (int i = 0; i < ovflPage.entryCount; i++) {
                byte sizeAndLengths = ovflPage.page[start];
                entry.keyOffset = start + 1;
                entry.keyLength = keyLengthOf(sizeAndLengths);
                entry.valueOffset = entry.keyOffset + entry.keyLength;
                entry.valueLength = valueLengthOf(sizeAndLengths);
                int hash = dht.hash(entry.data, entry.keyOffset, entry.keyLength);

                if (hash == address) {
                    // The page returned by the insert becomes the starting point for the next
                    // insert into this bucket.
                    thisPage = (ArrayCompactPage) thisPage.insertReturningPage(entry);
                } else {
                    // After a split, every key in the old chain must hash either to this address
                    // or to the other page's address.
                    assert hash == otherAddress : hash + " != {" + address + ", " + otherAddress + "}";
                    page = (ArrayCompactPage) page.insertReturningPage(entry);
                }

                start = entry.valueOffset + entry.valueLength;
            }
            // The next link is read before the drained page is handed back to the table.
            ArrayCompactPage old = ovflPage;
            ovflPage = ovflPage.overflowArrayPage();
            dht.freeOverflowPage(old);
        }
    }

    @Override
    protected void remove(int sizeAndLengthOffset) throws IOException {
        byte sizeAndLengths = page[sizeAndLengthOffset];
        // The size includes the length byte; for example, 0x23 gives 2 + 3 + 1 = 6 bytes.
        int size = keyLengthOf(sizeAndLengths) + valueLengthOf(sizeAndLengths) + 1;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", address, sizeAndLengthOffset, size, entryCount));
        }

        // Remove by shifting right to left
        int rightStart = sizeAndLengthOffset + size;
        // Only the used bytes between the removed entry and the write offset are moved.
        int copyLength = offset - rightStart;
        System.arraycopy(page, rightStart, page, sizeAndLengthOffset, copyLength);

        entryCount--;
        offset -= size;
        setDirty(true);
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        // A single ArrayRangeEntry is shared by every call, so each next() overwrites the cursor
        // it returned before. setEntryData points it at the array of each overflow page as the
        // walk moves along the chain.
        return new RangeEntryIterator<ArrayCompactPage, ArrayRangeEntry>(this, new ArrayRangeEntry(page)) {

            @Override
            protected void setEntryData(ArrayCompactPage page) {
                entry.data = page.page;
            }

            @Override
            protected byte getEntryLength(ArrayCompactPage page, int readOffset) {
                return page.page[readOffset];
            }
        };
    }

    @Override
    int readFrom(RandomAccessFile file) throws IOException {
        long offset = dht.pageOffset(this);
        file.seek(offset);
        // The full page is read from this page's position in the file.
        int read = file.read(page);
        assert read == -1 || read == page.length : String.format("Error reading page %d: expected %d read %d", address, page.length, read);

        // Header layout: the entry count is a short at byte 0, the write offset is a short at byte
        // 2, and the overflow address is an int at bytes 4 to 7.
        entryCount = Serializers.SHORT.deserialize(page, 0);
        this.offset = Serializers.SHORT.deserialize(page, 2);
        assert this.offset >= RESERVED_SIZE : String.format("Error reading page: %d offset %d < %d", address, this.offset, RESERVED_SIZE);
        int overflowPageAddress = Serializers.INT.deserialize(page, 4);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read bucket: %d from %d (%d elements) (ovfl: %d)", address, offset, entryCount, overflowPageAddress));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("Page data: " + Arrays.toString(page));
        }
        // The caller gets the overflow address; writeTo stores 0 when there is no overflow page.
        return overflowPageAddress;
    }

    @Override
    void writeTo(RandomAccessFile file) throws IOException {
        setDirty(false);
        // putEntry and remove change only the fields, so the header bytes are refreshed from them
        // before each write.
        Serializers.SHORT.serialize(entryCount, page, 0);
        Serializers.SHORT.serialize(offset, page, 2);
        int overflowPageAddress = (overflow == null) ? 0 : overflow.address;
        Serializers.INT.serialize(overflowPageAddress, page, 4);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write bucket: %d (ovfl: %d) to %d (%d elements)", address, (overflow == null) ? 0 : overflow.address, file.getFilePointer(), entryCount));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug("Page data: " + Arrays.toString(page));
        }

        // The file pointer logged above is its position before this seek to the page's own offset.
        file.seek(dht.pageOffset(this));
        file.write(page);
    }

    @Override
    String describeEntry(EntryCursor entry) {
        StringBuilder b = new StringBuilder();
        b.append('[');
        b.append(Serializers.VAR_LONG.deserialize(entry.key()));
        b.append("->");
        b.append(Serializers.VAR_LONG.deserialize(entry.value()));
        b.append(']');
        return b.toString();
    }

    @Override
    CompactPage overflowPage() {
        return overflowArrayPage();
    }

    @Override
    HashPage getOverflow() {
        return overflowArrayPage();
    }
}
