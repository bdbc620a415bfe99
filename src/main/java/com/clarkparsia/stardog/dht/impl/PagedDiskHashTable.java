/*
 * Implements a disk-backed hash table using linear hashing. Keys hash to bucket pages: primary
 * pages live in the main file after a 256-byte header slot, and overflow chains live in a separate
 * ".ext" file. Every lookup or update goes through getPageForKey, which hashes under the resize
 * read lock, locks the bucket and loads it through a bounded page cache; the cache recycles page
 * objects and writes dirty pages back when it evicts them. After each put, the fill and overflow
 * ratios can trigger splitBucket, which adds one bucket and moves entries into it. persist writes
 * the header, the cached pages, then a footer holding the free overflow indices and the bitset of
 * buckets on disk; opening an existing file reads them back in the same layout.
 */
package com.clarkparsia.stardog.dht.impl;

import com.carrotsearch.hppc.IntArrayList;
import com.clarkparsia.common.base.Memory;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.EntryCursor;
import com.clarkparsia.stardog.dht.HashFunction;
import com.clarkparsia.stardog.dht.HashUtil;
import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.io.Flusher;
import com.clarkparsia.stardog.util.LongAdder;
import com.clarkparsia.stardog.util.ReportInterval;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.hash.BloomFilter;

import java.io.Flushable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagedDiskHashTable implements DiskHashTable,HashFunction,Flushable {
    public static final Logger LOGGER = LoggerFactory.getLogger(PagedDiskHashTable.class);

    /**
     * Main data file: a 256-byte header in the first page-sized slot, primary pages after it, then
     * the footer right after the last primary page.
     */
    protected final RandomAccessFile file;
    /**
     * Holds overflow pages, addressed by overflow index rather than bucket number.
     */
    protected final RandomAccessFile overflowFile;
    private HashPage.Factory factory;
    /**
     * pageSize is the on-disk page size, a power of two; pageSizeInMemory is the factory's
     * in-memory size plus 80 bytes and is the unit for all cache-size arithmetic.
     */
    protected int pageSize;
    protected int pageSizeInMemory;
    /**
     * log2 of pageSize, so a slot index shifted left by it gives a byte offset.
     */
    private int pageShift;
    /**
     * Highest bucket index in use; together with lowMask and highMask it drives the bucket choice
     * in hash.
     */
    private int maxLogicalPage;
    private int highMask;
    private int lowMask;
    private float overflowRatioThreshold;
    private float fillRatioThreshold;
    /**
     * Entry count and total key plus value bytes, kept current on put and remove and saved in the
     * header.
     */
    private LongAdder entryCount;
    private LongAdder byteCount;
    private final ReportInterval reportInterval = new ReportInterval(1000_000L);
    /**
     * Cache of primary pages keyed by bucket index; overflow pages hang off their primary page and
     * are not added here by themselves.
     */
    private HashPageCache pageCache;
    /**
     * Pool of up to 1024 page objects, from eviction or freed overflow pages, reused before new
     * ones are created.
     */
    private BlockingQueue<HashPage> freePages;
    /**
     * Count of page objects created and not yet dropped, whether cached or idle in freePages;
     * compared against maxCachePages.
     */
    private LongAdder cachedPageCount;
    private int maxCachePages;
    /**
     * Overflow pages currently allocated; rebuilt on open as nextOverflowIndex minus the
     * free-index count.
     */
    private int overflowPageCount;
    /**
     * One bit per bucket index that has been written to disk; getPage reads a bucket from the file
     * only when its bit is set, otherwise the page starts empty.
     */
    private BitSet overflowBitSet;
    /**
     * Per-address locks; a page returned by getPageForKey stays locked until the caller unlocks
     * its address.
     */
    private MultiLock pageLocks = new MultiLock();
    /**
     * Next never-used overflow index; freed indices in freeOverflowIndices are handed out first.
     */
    private int nextOverflowIndex;
    private IntArrayList freeOverflowIndices;
    private HashFunction hashFunction;
    /**
     * Readers hold this while hashing a key and locking its bucket; splitBucket holds the write
     * side while changing the masks.
     */
    private ReadWriteLock resizeLock = new ReentrantReadWriteLock();
    /**
     * Set while one thread runs evictPages, so concurrent callers return at once instead of
     * evicting as well.
     */
    private AtomicBoolean evicting = new AtomicBoolean(false);
    /**
     * Scratch list holding a page and its overflow chain during eviction, reused across calls;
     * only the thread that won the evicting flag touches it.
     */
    private List<HashPage> pendingEvictions = Lists.newArrayList();
    private final Flusher flusher = Flusher.create(this);
    private final BloomFilter<byte[]> bloomFilter = null;
    private int cacheHits;
    private int cacheMisses;
    private int pageReads;
    private int pageWrites;
    private int thrashedPages;
    private int bloomMisses;
    private LongAdder elapsedNanos = new LongAdder();

    /**
     * Opens the data file and a companion file named with an added .ext suffix; a non-empty data
     * file is reopened from its header and footer, an empty one gets fresh settings.
     */
    PagedDiskHashTable(PagedDiskHashTableBuilder builder) throws IOException {
        file = new RandomAccessFile(builder.file,"rw");
        overflowFile = new RandomAccessFile(builder.file+".ext","rw");
        if (file.length()>0) {
            openExisting(builder);
        } else {
            initialize(builder);
        }
    }

    private void initialize(PagedDiskHashTableBuilder builder) throws IOException {
        entryCount = new LongAdder();
        byteCount = new LongAdder();

        // Rounds the requested size up to a power of two, e.g. 3000 becomes 4096.
        pageSize = (short) HashUtil.nextPowerOf2(builder.pageSize);
        // Page 0 starts at offset pageSize and the header is 256 bytes, so a smaller page would
        // overlap the header.
        if (pageSize<256) {
            throw new IllegalArgumentException("Page size should be greater than 256 bytes: "+pageSize);
        }

        // Initial bucket count is the table size in pages rounded up to a power of two: the
        // default 65536 bytes over 4096-byte pages gives 16, while 20 pages would give 32.
        int logicalPageCount = HashUtil.nextPowerOf2((int)(builder.tableSizeInBytes/pageSize));
        freeOverflowIndices = new IntArrayList();
        overflowRatioThreshold = builder.overflowRatioThreshold;
        // With 16 buckets, maxLogicalPage and lowMask are 15 and highMask is 31, so hash values
        // above 15 fold back into the lower half until splits create those buckets.
        maxLogicalPage = lowMask = logicalPageCount-1;
        highMask = (logicalPageCount<<1)-1;
        overflowBitSet = new BitSet();
        // configure also sets pageShift, which pageOffset and footerOffset depend on.
        configure(builder);
    }

    /**
     * Walks bucket indices from 0 to maxLogicalPage in order, yielding buckets that are marked on
     * disk (loading them if needed) or already cached; buckets never written and not cached are
     * skipped. The iterator keeps the lock on the page it holds as current and releases it when
     * moving on.
     */
    public Iterator<HashPage> pageIterator() {
        return new UnmodifiableIterator<HashPage>() {
            HashPage current =  null;
            {
                advance(0);
            }
            
            // Releases the current page's lock, then scans forward from index for the next
            // yieldable page and locks it; checked exceptions are rethrown unchecked because
            // Iterator methods cannot throw them.
            void advance(int index) {
                try {
                    if (current!=null) {
                        pageLocks.unlock(current.address);
                    }
                    current = null;
                    for(int i=index;i<=maxLogicalPage && current==null;i++) {
                        current = overflowBitSet.get(i) ? getPage(i) : pageCache.get(i);
                    }
                    if (current!=null) {
                        pageLocks.lock(current.address);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return current!=null;
            }

            @Override
            public HashPage next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                HashPage result = this.current;
                // Looks ahead one page, so hasNext can answer from current alone.
                advance(this.current.address+1);
                return result;
            }
        };
    }

    @Override
    public Iterator<EntryCursor> iterator() {
        final Iterator<HashPage> iter = pageIterator();
        return Iterators.concat(Iterators.transform(iter,new Function<HashPage,Iterator<? extends EntryCursor>>(){
            @Override
            public Iterator<? extends EntryCursor> apply(HashPage page) {
                return page.iterator();
            }
        }));
    }

    private void openExisting(PagedDiskHashTableBuilder builder) throws IOException {
        // Header must be read first: it leaves the file pointer at the footer offset that
        // readFooter continues from.
        readHeader();
        readFooter();
        // Overflow pages in use are those ever handed out minus those freed, e.g. 10 handed out
        // with 3 on the free list gives 7.
        overflowPageCount = nextOverflowIndex - freeOverflowIndices.size();
        configure(builder);
    }

    private void readHeader() throws IOException {
        // Reads the fixed 256-byte header in one call and fails if fewer bytes arrive.
        byte[] bytes = new byte[256];
        file.seek(0L);
        int byteCount = file.read(bytes);
        if (byteCount!=bytes.length) {
            throw new IOException("Cannot read header: "+byteCount+" != "+ bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.rewind();

        // fixed magic number and format version at the start of the header
        int data = buffer.getInt();
        if (data!=-1381937939) {
            throw new IOException("Invalid data file, magic number does not match: "+data);
        }

        data = buffer.getInt();
        if (data!=2) {
            throw new IOException("Invalid data file, unsupported version: "+data);
        }
        // Fields follow in exactly the order writeHeader puts them, so any change must be mirrored
        // there.
        pageSize = buffer.getInt();
        pageShift = HashUtil.log2(pageSize);
        maxLogicalPage = buffer.getInt();
        entryCount = new LongAdder();
        entryCount.add(buffer.getLong());
        this.byteCount = new LongAdder();
        this.byteCount.add(buffer.getLong());
        overflowRatioThreshold = buffer.getFloat();
        lowMask = buffer.getInt();
        highMask = buffer.getInt();
        nextOverflowIndex = buffer.getInt();
        long footerOffset = buffer.getLong();

        // Positions the file at the footer so readFooter can read from here.
        file.seek(footerOffset);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readHeader - Footer: "+footerOffset+" "+file.getFilePointer());
        }
    }

    private void readFooter() throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("readFooter - Footer: "+file.getFilePointer());
        }
        // Free overflow indices come before the bitset, matching writeFooter.
        freeOverflowIndices = readIntList();
        overflowBitSet = readBitSet();
    }

    /**
     * Writes a length prefix, then the serialized bytes; readBitSet reads the same layout back.
     */
    private void writeBitSet(BitSet bits) throws IOException {
        final byte[] bytes = Serializers.BIT_SET.serialize(bits);
        file.writeInt(bytes.length);
        file.write(bytes);
    }

    private BitSet readBitSet() throws IOException {
        int byteCount = file.readInt();
        byte[] bytes = new byte[byteCount];
        // A single read may return fewer bytes than asked; that is reported as an IOException
        // rather than retried.
        int finalCount = file.read(bytes);
        if (finalCount!=byteCount) {
            throw new IOException("Cannot read header: "+finalCount+" != "+byteCount);
        }
        return Serializers.BIT_SET.deserialize(bytes);
    }

    private void writeIntList(IntArrayList pages) throws IOException {
        final byte[] bytes = Serializers.INT_ARRAY.serialize(pages);
        file.writeInt(bytes.length);
        file.write(bytes);
    }

    private IntArrayList readIntList() throws IOException {
        int byteCount = file.readInt();
        byte[] bytes = new byte[byteCount];
        int finalCount = file.read(bytes);
        if (finalCount!=byteCount) {
            throw new IOException("Cannot read header: "+finalCount+" != "+byteCount);
        }
        return Serializers.INT_ARRAY.deserialize(bytes);
    }

    /**
     * Sets the runtime settings that are not stored in the header, so it runs for both new and
     * reopened tables.
     */
    private void configure(PagedDiskHashTableBuilder builder) {
        long maxCacheSize = builder.maxCacheSize;
        factory = builder.pageFactory;
        // The cache budget counts pages at their in-memory size plus 80 bytes; if sizeFor(4096)
        // returned 4096, the default 16 MiB would give 16777216 / 4176 = 4017 pages.
        pageSizeInMemory = factory.sizeFor(pageSize)+80;
        maxCachePages = (int)(maxCacheSize/pageSizeInMemory);
        pageCache = new HashPageCache(maxCachePages);
        cachedPageCount = new LongAdder();
        // Idle page objects beyond 1024 are not kept, because offer fails once the queue is full.
        freePages = new ArrayBlockingQueue<>(1024);
        hashFunction = builder.hashFunction;
        fillRatioThreshold = builder.fillRatioThreshold;
        pageShift = HashUtil.log2(pageSize);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PagedDiskHashTable initialization parameters");
            LOGGER.debug(String.format("   MaxLogicalPage: %s FileSize: %s Overflow ratio: %1.2f Fill ratio: %1.2f",Numbers.readable(maxLogicalPage),Memory.readable(pageSize*maxLogicalPage),overflowRatioThreshold,fillRatioThreshold));
            LOGGER.debug(String.format("   Page Size: %d Overhead: %d Factory: %s CacheSize: %s MaxCacheCount: %s",pageSize,factory.sizeFor(pageSize),factory.toString(),Memory.readable(maxCacheSize),Numbers.readable(maxCachePages)));
        }
    }

    @Override
    public long getMaxCacheSize() {
        // Multiplies in long so large caches do not overflow int.
        return (long) maxCachePages*pageSizeInMemory;
    }

    @Override
    public void setMaxCacheSize(long value) {
        logStats();
        maxCachePages = (int)(value/pageSizeInMemory);
        while (pageCache.size()>maxCachePages) {
            try {
                evictPages();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (cachedPageCount.longValue()>maxCachePages) {
            while (freePages.poll()!=null) {
                cachedPageCount.decrement();
            }
        }
    }

    void logStats() {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }

        List<String> message = Lists.newArrayList();

        // Page count is the bucket count plus the overflow pages.
        int pageCount = maxLogicalPage+overflowPageCount;
        long entryCount = this.entryCount.longValue();
        message.add(String.format("Entries: %s Pages: %s (E/P: %1.1f) Overflows: %s (%1.2f) Bytes: %s (%1.2f)",Numbers.readable(entryCount),Numbers.readable(pageCount),(float)entryCount/pageCount,Numbers.readable(overflowPageCount),getOverflowRatio(),Numbers.readable(byteCount.longValue()),getFillRatio()));
        message.add(String.format("Page R/W: %s/%s Thrashed: %s File size: %s Bloom: %.2f (%s) Time: %s",Numbers.readable(pageReads),Numbers.readable(pageWrites),Numbers.readable(thrashedPages),Memory.readable(footerOffset()),(float)(entryCount-bloomMisses)/entryCount,Numbers.readable(bloomMisses),DurationFormat.LONG.format(TimeUnit.NANOSECONDS.toMillis(elapsedNanos.longValue()))));
        message.add(String.format("Cache: %s Active: %s Inactive: %d Max: %s Hits: %s Misses: %s Success: %1.2f ",Numbers.readable(pageCache.size()),Numbers.readable(cachedPageCount.longValue()),freePages.size(),Numbers.readable(maxCachePages),Numbers.readable(cacheHits),Numbers.readable(cacheMisses),(float)cacheHits/(cacheHits+cacheMisses)));

        for(String line : message) {
            LOGGER.debug(line);
        }
    }

    @Override
    public void close() throws IOException {
        // Persists before closing so the header, the cached pages and the footer reach the files;
        // the cache is dropped afterwards, so the table cannot be used after close.
        persist();
        file.close();
        overflowFile.close();
        pageCache = null;
    }

    @Override
    public void persist() throws IOException {
        // The header is written first, using footerOffset from the current bucket count; pages go
        // next, and the footer is written at that same offset. Only cached pages are written here,
        // since evicted ones were written when they left the cache.
        writeHeader();
        writePages();
        writeFooter();
        flusher.run();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("actual file size %s",Memory.readable(file.length())));
        }
    }

    @Override
    public void flush() throws IOException {

    }

    private void writeHeader() throws IOException {
        byte[] headerBytes = new byte[256];
        ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
        buffer.rewind();
        // Same field order that readHeader expects; the rest of the 256-byte buffer stays zero.
        buffer.putInt(-1381937939);
        buffer.putInt(2);
        buffer.putInt(pageSize);
        buffer.putInt(maxLogicalPage);
        buffer.putLong(this.entryCount.longValue());
        buffer.putLong(this.byteCount.longValue());
        buffer.putFloat(overflowRatioThreshold);
        buffer.putInt(lowMask);
        buffer.putInt(highMask);
        buffer.putInt(nextOverflowIndex);
        buffer.putLong(footerOffset());

        file.seek(0L);
        file.write(headerBytes);
    }

    private void writePages() throws IOException {
        for(HashPage p : pageCache) {
            writePage(p);
        }
    }

    private void writeFooter() throws IOException {
        file.seek(footerOffset());
        writeIntList(freeOverflowIndices);
        writeBitSet(overflowBitSet);
    }

    @Override
    public boolean contains(byte[] key) throws IOException {
        // getPageForKey returns the bucket page already locked, and the finally block releases it
        // whatever page.get does.
        HashPage page = getPageForKey(key);
        try {
            return page.get(key) != null;
        } finally {
            pageLocks.unlock(page.address);
        }
    }

    @Override
    public byte[] get(byte[] key) throws IOException {
        HashPage page = getPageForKey(key);
        try {
            EntryCursor entry = page.get(key);
            return entry == null ? null : entry.value();
        } finally {
            pageLocks.unlock(page.address);
        }
    }

    @Override
    public byte[] put(byte[] key, byte[] value) throws IOException {
        HashPage page = getPageForKey(key);
        byte[] result = null;
        try {
            EntryCursor found = putEntry(page,key,value,false);
            if (found!=null) {
                result = found.value();
            }
        } finally {
            pageLocks.unlock(page.address);
        }
        resizeIfNeeded();
        return result;
    }

    @Override
    public byte[] putIfAbsent(byte[] key, byte[] value) throws IOException {
        HashPage page = getPageForKey(key);
        byte[] result = null;
        try {
            EntryCursor found = putEntry(page,key,value,true);
            if (found!=null) {
                result = found.value();
            }
        } finally {
            pageLocks.unlock(page.address);
        }
        resizeIfNeeded();
        return result;
    }

    private void resizeIfNeeded() throws IOException {
        // At most one bucket splits per put. With maxLogicalPage 15 and 4096-byte pages, 4
        // overflow pages give 4/15 = 0.27 > 0.2, and any total above 0.8 × 15 × 4096 = 49152 bytes
        // also triggers a split.
        if (getOverflowRatio() > overflowRatioThreshold || getFillRatio() > fillRatioThreshold) {
            splitBucket();
        }
    }

    @Override
    public byte[] remove(byte[] key) throws IOException {
        HashPage page = getPageForKey(key);
        try {
            return removeEntry(page,key);
        } finally {
            pageLocks.unlock(page.address);
        }
    }

    private float getOverflowRatio() {
        return  (float) overflowPageCount / maxLogicalPage;
    }

    private float getFillRatio() {
        return (float) byteCount.longValue() / ((float) (maxLogicalPage)*pageSize);
    }

    private byte[] removeEntry(HashPage page, byte[] key) throws IOException {
        // Counters drop only when an entry was actually removed, and byteCount drops by that
        // entry's key plus value length.
        final EntryCursor cursor = page.getAndRemove(key);
        byte[] value = null;
        if (cursor != null) {
            byteCount.add(-cursor.entryLength());
            entryCount.decrement();
            value = cursor.value();
        }
        return value;
    }

    /**
     * A null result from page.put means a new entry was added, so both counters grow. For a
     * replace, byteCount moves by the size difference: replacing a 30-byte entry with a 35-byte
     * one adds 5. For ifAbsent the old entry stays, so nothing changes.
     */
    private EntryCursor putEntry(HashPage page, byte[] key, byte[] value, boolean ifAbsent) throws IOException {
        ArrayEntry entry = new ArrayEntry(key, value);
        HashPage.PutType type = bloomFilter!=null && bloomFilter.put(key) ? HashPage.PutType.INSERT : ifAbsent ? HashPage.PutType.IF_ABSENT : HashPage.PutType.REPLACE;
        EntryCursor found = page.put(entry,type);
        if (found==null) {
            byteCount.add(entry.entryLength());
            entryCount.increment();
            if (type!=HashPage.PutType.INSERT) {
                bloomMisses++;
            }
        } else if (!ifAbsent) {
            byteCount.add(entry.entryLength()-found.entryLength());
        }
        // Logs stats when reportInterval reports the current entry count as due.
        if (reportInterval.isReport(entryCount.longValue())) {
            logStats();
        }
        return found;
    }

    /**
     * Marks the bucket as on disk when its primary page is dirty, so a later getPage reloads it
     * instead of starting empty; the bitset is guarded by its own monitor, which getPage also
     * uses. Then every dirty page in the chain is written, transient pages to overflowFile and the
     * rest to file.
     */
    void writePage(HashPage page) throws IOException {
        if (page.isDirty()) {
            synchronized(overflowBitSet) {
                overflowBitSet.set(page.address);
            }
        }
        HashPage current = page;
        while(current!=null) {
            if (current.isDirty()) {
                pageWrites++;
                current.writeTo(current.isTransient() ? overflowFile : file);
            }
            current = current.getOverflow();
        }
    }

    /**
     * Reads one page. A non-zero returned overflow address links and reads the next page, so the
     * whole chain loads recursively; zero can serve as the end marker because overflow addresses
     * are negative.
     */
    void readPage(HashPage page) throws IOException {
        pageReads++;
        int overflowAddress = page.readFrom(page.isTransient() ? overflowFile : file);
        if (overflowAddress!=0) {
            loadLinkedPage(overflowAddress,page);
        }
    }

    /**
     * Takes a page object from the pool or creates one, links it under parent, then fills it from
     * disk.
     */
    HashPage loadLinkedPage(int address,HashPage parent) throws IOException {
        HashPage result = allocatePage(address,parent);
        readPage(result);
        return result;
    }

    /**
     * Returns the bucket page for key with its page lock held, and the caller must unlock
     * page.address. If loading fails, the lock is released here because the caller never receives
     * the page.
     */
    HashPage getPageForKey(byte[] key) throws IOException {
        int pageIndex;
        // Hashing and page locking happen under the resize read lock, so masks cannot change
        // between computing the index and locking it.
        resizeLock.readLock().lock();
        try {
            pageIndex = hash(key,0,key.length);
            pageLocks.lock(pageIndex);
        } finally {
            resizeLock.readLock().unlock();
        }
        try {
            return getPage(pageIndex);
        } catch (IOException | RuntimeException | Error e) {
            pageLocks.unlock(pageIndex);
            throw e;
        }
    }

    /**
     * A cache hit returns the cached page. On a miss, a page object is allocated and read from
     * disk only when the bitset marks the bucket as written; otherwise it starts empty, as a
     * bucket just created by a split does. cacheMisses counts only disk reads.
     */
    HashPage getPage(int pageIndex) throws IOException {
        HashPage cached = pageCache.get(pageIndex);
        if (cached!=null) {
            cacheHits++;
        } else {
            HashPage result = allocatePage(pageIndex, null);
            boolean contains;
            synchronized (overflowBitSet) {
                contains = overflowBitSet.get(pageIndex);
            }
            if (contains) {
                cacheMisses++;
                readPage(result);
            }
            pageCache.add(result);
            cached = result;
        }
        assert cached.address==pageIndex;
        return cached;
    }

    /**
     * Reuses a pooled page when possible. Otherwise it counts a new page object and, once the
     * count is within 2048 of maxCachePages (from 1969 on when the budget is 4017), evicts a batch
     * before creating it. A non-null parent marks an overflow page, which is linked as the
     * parent's next.
     */
    HashPage allocatePage(int pageIndex, HashPage parent) throws IOException {
        HashPage free = freePages.poll();
        if (free==null) {
            cachedPageCount.increment();
            if (cachedPageCount.longValue() + 2048L >= maxCachePages) {
                evictPages();
            }
            free = factory.createPage(this);
        }
        assert pageCache.get(free.address)!=free : "Invalid page "+pageIndex+" "+free;
        free.reset(pageIndex);
        if (parent!=null) {
            assert (free.address<0) : "Invalid overflow page: "+free.address+" "+pageIndex+" "+parent.address;
            parent.setOverflow(free);
        }
        return free;
    }

    /**
     * Only one thread evicts at a time; others return immediately. It walks the cache and, for
     * each page whose lock it can take, removes the page, writes it with its overflow chain and
     * recycles the page objects. The loop stops once about 1024 page objects have been counted,
     * and a long chain can carry the count past that.
     */
    private void evictPages() throws IOException {
        if (!evicting.compareAndSet(false,true)) {
            return;
        }
        try {
            int count = 0;
            Iterator<HashPage> iterator = pageCache.iterator();
            while(iterator.hasNext() && count < 1024) {
                final HashPage page0 = iterator.next();
                int address = page0.address;
                assert address>=0 : "Address is not valid "+address;
                // A page whose lock is busy is in use by another caller, so it stays cached.
                if (!pageLocks.tryLock(address)) {
                    continue;
                }
                try {
                    iterator.remove();
                    writePage(page0);
                    pendingEvictions.clear();
                    HashPage others = page0;
                    while(others!=null) {
                        pendingEvictions.add(others);
                        others = others.getOverflow();
                    }

                    for(HashPage result : pendingEvictions) {
                        count++;
                        // Page objects go back to the pool while the count is under budget;
                        // otherwise the object is dropped and the live count lowered.
                        if (cachedPageCount.longValue()<maxCachePages) {
                            freePages.offer(result);
                        } else {
                            thrashedPages++;
                            cachedPageCount.decrement();
                        }
                    }
                } finally {
                    pageLocks.unlock(address);
                }
            }
        } finally {
            evicting.set(false);
        }
    }
    /**
     * Adds one bucket at maxLogicalPage+1 and moves into it entries from the bucket that shares
     * its low bits: with 16 buckets, new bucket 16 splits bucket 16 & 15 = 0. Both pages are
     * locked and loaded and the masks updated under the write lock, so no key is hashed with
     * half-updated masks. The entry move runs after the write lock is released, with only the two
     * page locks held, so other buckets stay usable.
     */
    void splitBucket() throws IOException {
        resizeLock.writeLock().lock();
        HashPage splitPage;
        HashPage nextPage;
        int nextPageIndex =  maxLogicalPage+1;
        int splitPageIndex = nextPageIndex&lowMask;
        try {
            pageLocks.lock(splitPageIndex);
            pageLocks.lock(nextPageIndex);
            splitPage = getPage(splitPageIndex);
            nextPage = getPage(nextPageIndex);
            updateMasks();
        } finally {
            resizeLock.writeLock().unlock();
        }
        try {
            splitPage.splitInto(nextPage);
        } finally {
            pageLocks.unlock(splitPageIndex);
            pageLocks.unlock(nextPageIndex);
        }
    }
    /**
     * Once the bucket count passes highMask, the table has doubled: maxLogicalPage reaching 32
     * with highMask 31 sets lowMask to 31 and highMask to 32 | 31 = 63.
     */
    void updateMasks() {
        maxLogicalPage++;
        if (maxLogicalPage>highMask) {
            lowMask = highMask;
            highMask = maxLogicalPage|lowMask;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("New max page: %,d",maxLogicalPage));
                LOGGER.trace(String.format("Update masks low: %s high: %s",Integer.toBinaryString(lowMask),Integer.toBinaryString(highMask)));
            }
        }
    }

    /**
     * Allocates a fresh overflow address and a page object linked under parent.
     */
    HashPage createOverflowPage(HashPage parent) throws IOException {
        int overflowIndex = allocateOverflowIndex();
        HashPage result = allocatePage(overflowIndex, parent);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Overflow: %d.ovfl is now %d (%d)",parent.address,overflowIndex,result.hashCode()));
        }
        return result;
    }

    // overflow pages get negative addresses: index 0 maps to -1, 1 to -2 and so on
    int allocateOverflowIndex() {
        int result;
        synchronized(freeOverflowIndices) {
            // Freed indices are reused last-in first-out before new ones are handed out.
            if (freeOverflowIndices.isEmpty()) {
                result = nextOverflowIndex++;
            } else {
                result = freeOverflowIndices.remove(freeOverflowIndices.size()-1);
            }
            overflowPageCount++;
        }
        return (-1-result);
    }

    /**
     * Returns the page's overflow index to the free list and offers the page object to the pool
     * for reuse.
     */
    void freeOverflowPage(HashPage overflow) throws IOException{
        assert overflow.isTransient();
        int address = overflow.address;
        synchronized(freeOverflowIndices) {
            freeOverflowIndices.add(toOverflowIndex(address));
            overflowPageCount--;
        }
        freePages.offer(overflow);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Free overflow page: %d (%d) free: %s",overflow.address,overflow.hashCode(),freeOverflowIndices));
        }
    }

    @Override
    public int hash(ByteBuffer buffer,int offset,int length) {
        int result = hashFunction.hash(buffer,offset,length) & highMask;
        if (result>maxLogicalPage) {
            result &= lowMask;
        }
        return result;
    }

    @Override
    public int hash(byte[] bytes, int offset, int length) {
        int result = hashFunction.hash(bytes,offset,length) & highMask;
        if (result>maxLogicalPage) {
            result &= lowMask;
        }
        return result;
    }

    @Override
    public long size() {
        return entryCount.longValue();
    }

    /**
     * Byte offset of a page's slot: bucket p sits in slot p+1 of file, leaving slot 0 for the
     * header, and overflow address a sits in slot -a-1 of overflowFile. With 4096-byte pages,
     * bucket 0 is at 4096 and overflow address -3 is at 8192.
     */
    final long pageOffset(HashPage page) {
        int index = page.isTransient() ? toOverflowIndex(page.address) : toPageIndex(page.address);
        return ((long)index)<<pageShift;
    }

    final int toPageIndex(int address) {
        return address+1;
    }

    final int toOverflowIndex(int address) {
        return (-address-1);
    }

    /**
     * The slot right after the last bucket: with maxLogicalPage 15 and 4096-byte pages, (16 + 1)
     * << 12 = 69632.
     */
    private long footerOffset() {
        return (long)(toPageIndex(maxLogicalPage)+1) << pageShift;
    }

}
