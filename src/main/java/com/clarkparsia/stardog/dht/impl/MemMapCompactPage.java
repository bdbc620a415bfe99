package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.HashUtil;
import com.clarkparsia.stardog.dht.Serializers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * <p>
 * A version of {@link CompactPage} that is backed by a memory mapped buffer in
 * {@link DiskHashTable2#mapPage}.
 * </p>
 *
 */
class MemMapCompactPage extends CompactPage {
    /**
     * Page size is fixed at 80 bytes whatever block size is passed, so page offsets stay within a
     * short.
     */
    public static final Factory FACTORY = new Factory() {
        @Override
        public HashPage createPage(final PagedDiskHashTable table) {
            return new MemMapCompactPage((DiskHashTable2) table);
        }

        @Override
        public int sizeFor(final int blockSize) {
            return 80;
        }

        @Override public String toString() {
            return MemMapCompactPage.class.getSimpleName() + "Factory";
        }
    };
    protected ByteBuffer data;

    MemMapCompactPage(final DiskHashTable2 table) {
        super(table);
    }

    @Override
    void reset(int address) {
        super.reset(address);
        try {
            // Maps the buffer only after super.reset has set up the page state; a mapping failure
            // is rethrown unchecked because reset declares no IOException.
            this.data = ((DiskHashTable2) dht).mapPage(this);
        }
        catch (IOException io) {
            throw new RuntimeException(io);
        }
    }

    MemMapCompactPage getOverflowPage() {
        return (MemMapCompactPage) overflow;
    }

    @Override
    void putEntry(final EntryCursor e) {
        // Each entry is laid out as one length byte, then the key bytes, then the value bytes,
        // appended at offset; offset then points just past the new entry.
        data.position(offset);
        data.put(encodeLengths(e));
        data.put(e.key());
        data.put(e.value());
        offset = (short) data.position();
        entryCount++;
        setDirty(true);
    }

    // moves the entries from this page that hash to 'newPage.pageNumber()' into 'newPage'
    // leaving the ones with a different hash value in this page
    @Override
    void splitInto(HashPage newPage) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitting page%n" +
                                       "\tSource:%s%n" +
                                       "\tTarget:%s",
                                       describe(),
                                       newPage.describe()));
        }

        // move entries from this page's buffer into the newPage's buffer
        // those with the right hash go to the newPage's buffer as well and
        // those with the wrong hash remain in this page's buffer

        int newEntryCount = 0;
        MemMapCompactPage newBucketPage = (MemMapCompactPage) newPage;

        // entries start right after the 8 byte page header
        int readOffset = RESERVED_SIZE;
        // Entries that stay are compacted in place: writeOffset is where the next kept entry must
        // start, and readOffset is where the next unread entry starts.
        int writeOffset = RESERVED_SIZE;
        BufferRangeEntry reusableEntry = new BufferRangeEntry(data);

        for (int i = 0; i < entryCount; i++) {

            byte entryLengths = data.get(readOffset);

            reusableEntry.keyOffset = readOffset + 1; // skipping entryLengths (1 byte)
            reusableEntry.keyLength = keyLengthOf(entryLengths);
            reusableEntry.valueOffset = reusableEntry.keyOffset + reusableEntry.keyLength;
            reusableEntry.valueLength = valueLengthOf(entryLengths);

            int keyHash = dht.hash(data, reusableEntry.keyOffset, reusableEntry.keyLength);

            // An entry stays only if its key still hashes to this page's address; every other
            // entry goes to newPage.
            if (keyHash == address) {
                // this entry should remain in this page
                if (readOffset > writeOffset) {
                    // The gap holds moved entries. Removing it shifts the kept entry, and all
                    // later bytes, down to writeOffset, so readOffset is recomputed from
                    // writeOffset and not from the old position.
                    int copyLength = readOffset - writeOffset;
                    HashUtil.removeRange(data, writeOffset, copyLength);
                }
                readOffset = writeOffset + entrySize(reusableEntry);
                writeOffset = readOffset;
                newEntryCount++;
            }
            else {
                // move this entry to the new page. It will be removed in a single copy chunk later
                newBucketPage.putEntry(reusableEntry);
                // Moved entries are skipped without copying; trailing ones are dropped when offset
                // is set to writeOffset below.
                readOffset = reusableEntry.valueOffset + reusableEntry.valueLength;
            }
        }

        // The header must be updated before migrateOverflow, because that call inserts further
        // entries into this page using offset and entryCount.
        this.entryCount = (short) newEntryCount;
        this.offset = (short) writeOffset;

        if (overflow != null) {
            migrateOverflow(newBucketPage);
        }

        this.setDirty(true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Splitted page%n" +
                                       "\tSource:%s%n" +
                                       "\tTarget:%s",
                                       describe(),
                                       newPage.describe()));
            dumpPage();
            newPage.dumpPage();
        }
    }

    void migrateOverflow(MemMapCompactPage newBucketPage) throws IOException {

        // Every entry in the chain must hash to either this.address or newBucketPage's address.
        final int newAddress = newBucketPage.address;

        // the overflow chain holds the entries that still have to be distributed
        MemMapCompactPage splittedPage = getOverflowPage();
        MemMapCompactPage newHighPage = this; // start inserting into main page
        // Overflow is cleared before the loop so that inserts into this page build a fresh chain
        // rather than appending to the one being drained.
        MemMapCompactPage newLowPage = newBucketPage;
        // clear the stale overflow
        overflow = null;

        // after this loop, all high entries are reachable from this page's overflow chain and
        // all low entries from newBucketPage's overflow chain.
        // splitted traverses the original, old page's overflows and moves each entry to
        // either newLowPage, newHighPage respectively.
        // note: the original pages that held these overflowing entries are returned
        //    to the freelist here
        MemMapCompactPage next;
        while (splittedPage != null) {
            int readOffset = RESERVED_SIZE;
            BufferRangeEntry entry = new BufferRangeEntry(splittedPage.data);
            for (int i = 0; i < splittedPage.entryCount; i++) {
                byte entryLengths = splittedPage.data.get(readOffset);
                entry.keyOffset = readOffset + 1; // skipping entryLengths (1 byte)
                entry.keyLength = keyLengthOf(entryLengths);
                entry.valueOffset = entry.keyOffset + entry.keyLength;
                entry.valueLength = valueLengthOf(entryLengths);

                int keyHash = dht.hash(entry.bytes, entry.keyOffset, entry.keyLength);
                // insert this entry into its new page
                if (keyHash == this.address) {
                    // Later inserts continue from the returned page, so a filled page is not
                    // searched again.
                    newHighPage = (MemMapCompactPage) newHighPage.insertReturningPage(entry);
                }
                else {
                    assert keyHash == newAddress : "hash(" + describeEntry(entry) + ") = " + keyHash + " != {" + this.address + ", " + newAddress + "}";
                    newLowPage = (MemMapCompactPage) newLowPage.insertReturningPage(entry);
                }
                readOffset = entry.valueOffset + entry.valueLength;
            }

            // The next link must be read before the page is freed, since freeing may reuse it.
            next = splittedPage.getOverflowPage();

            // the old overflow page is orphaned and can be returned to the freelist
            dht.freeOverflowPage(splittedPage);

            splittedPage = next;
        }
    }

    @Override protected void remove(final int bytesOffset) throws IOException {
        byte entryLengths = data.get(bytesOffset);
        // One length byte plus key and value, matching the layout written by putEntry.
        int entrySize = 1 + keyLengthOf(entryLengths) + valueLengthOf(entryLengths);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Remove Page: %d Offset: %d[%d] Size: %d", this.address, bytesOffset, entrySize, entryCount));
        }

        // copy the whole entry from srcOffset to count-(dstOffset-srcOffset)
        HashUtil.removeRange(data, bytesOffset, entrySize);

        // update entry count and offset
        entryCount--;
        offset -= entrySize;

        setDirty(true);
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        return new RangeEntryIterator<MemMapCompactPage, BufferRangeEntry>(this, new BufferRangeEntry(data)) {
            @Override protected void setEntryData(final MemMapCompactPage page) {
                this.entry.bytes = page.data;
            }
            @Override protected byte getEntryLength(final MemMapCompactPage page, final int i) {
                return page.data.get(i);
            }
        };
    }

    @Override
    int readFrom(RandomAccessFile raf) throws IOException {

        long fileOffset = dht.pageOffset(this);

        this.data.position(0);

        // Header layout is 8 bytes: short entryCount, short offset (never below 8), int overflow
        // page address.
        entryCount = this.data.getShort();
        offset = this.data.getShort();

        assert offset >= RESERVED_SIZE : String.format("Error reading page: %d offset %d < %d", address, offset, RESERVED_SIZE);

        int overflow = this.data.getInt();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Read page: %d from %d (%d elements) (ovfl: %d)", address, fileOffset, entryCount, overflow));
        }

        // Returns the overflow address for the caller to resolve; writeTo stores 0 when there is
        // none.
        return overflow;
    }

    @Override
    void writeTo(RandomAccessFile raf) throws IOException {

        long fileOffset = dht.pageOffset(this);
        this.setDirty(false);

        // Only the header is written here; entry bytes already live in the mapped buffer.
        this.data.position(0);

        this.data.putShort(entryCount);
        this.data.putShort(offset);
        int overflowAddress = (overflow == null) ? 0 : overflow.address;
        this.data.putInt(overflowAddress);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Write page: %d (ovfl: %d) to %d (%d elements)", address, overflow == null ? 0 : overflow.address, fileOffset, entryCount));
        }
    }

    @Override
    String describeEntry(EntryCursor ec) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // Keys and values are decoded as VAR_LONG purely for display.
        sb.append(Serializers.VAR_LONG.deserialize(ec.key()));
        sb.append("->");
        sb.append(Serializers.VAR_LONG.deserialize(ec.value()));
        sb.append(']');
        return sb.toString();
    }

    @Override
    CompactPage overflowPage() {
        return getOverflowPage();
    }

    @Override
    HashPage getOverflow() {
        return getOverflowPage();
    }
}
