/*
 * Builds skipping iterators over an N-ary index for a pattern of bound positions and contexts.
 * create picks a builder subclass from the arity of the index order and from whether context sorts
 * first, and records the context index's single context. Callers then set first, second, third and
 * context(s) fluently and call iterator. iterator validates the pattern through checkArguments,
 * then build chooses a range scan, an exact lookup, a context filter or a context-skipping
 * wrapper. A position value of zero means unbound and is widened to Long.MAX_VALUE in upper
 * bounds, while a lone context of -2 turns context filtering off.
 */
package com.clarkparsia.stardog.index;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Predicate;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Generate an appropriate skipping iterator using the correct index, reading strategy and
 * filters.
 *
 * Use the appropriate methods to set these values.
 *
 */
public abstract class IteratorBuilder<T extends SupportsContext> {
    /**
     * Bound values for the three positions, where zero means unbound; each builder's
     * checkArguments decides which mixes of zero and non-zero it accepts.
     */
    protected long x = 0, y = 0, z = 0;
    /**
     * Requested contexts, starting as the single value -1. context always stores one entry and
     * contexts asserts at least one, so the code that reads contexts[0] finds a value.
     */
    protected long contexts[] = {-1};

    protected final NaryIndex<T> mIndex;

    /**
     * Stays -2 until create copies the value reported by the context index.
     */
    protected long mSingleContext = -2;

    /**
     * Tests tertiary, then binary, then unary, and any other order falls through to the context
     * index builder; each arity has a context-first variant. The unchecked casts let one return
     * type cover builders whose elements are Quad, Triple or ContextCount.
     */
    public static <T extends SupportsContext> IteratorBuilder create(IndexReader reader, IndexOrder order) {
        assert reader.getOrders().contains(order) : "Index missing: " + order;

        IteratorBuilder<T> builder = null;

        boolean contextFirst = order.isContextFirst();

        if (order.isTertiary()) {
            TertiaryIndex index = reader.getTertiaryIndex(order);
            builder = (IteratorBuilder<T>) (contextFirst
                                            ? new ContextFirstTertiaryBuilder(index)
                                            : new TertiaryBuilder(index));
        }
        else if (order.isBinary()) {
            BinaryIndex index = reader.getBinaryIndex(order);
            builder = (IteratorBuilder<T>) (contextFirst
                                            ? new ContextFirstBinaryBuilder(index)
                                            : new BinaryBuilder(index));
        }
        else if (order.isUnary()) {
            UnaryIndex index = reader.getUnaryIndex(order);
            builder = (IteratorBuilder<T>) (contextFirst
                                            ? new ContextFirstUnaryBuilder(index)
                                            : new UnaryBuilder(index));

        }
        else {
            ContextIndex index = reader.getContextIndex();
            builder = (IteratorBuilder<T>) new ContextIndexBuilder(index);
        }

        // Runs for every order, so each builder holds the context index's single context before
        // iterator is called.
        builder.mSingleContext = reader.getContextIndex().getSingleContext();

        return builder;
    }

    protected IteratorBuilder(final NaryIndex<T> idx) {
        mIndex = idx;
    }

    /**
     * Check that x,y, and z are properly set for this index
     */
    protected abstract void checkArguments();

    /**
     * Build an iterator for the specified statement pattern
     * @return the iterator
     */
    protected abstract SkippingIterator<T> build();

    /**
     * checkArguments must run before build, so an unsupported pattern throws
     * IllegalArgumentException instead of producing a range over the wrong positions.
     */
    public SkippingIterator<T> iterator() {
        checkArguments();

        // Replace the contexts with the single context of the index where applicable
        if (mIndex.order().isContextFirst() && contexts.length == 0 && contexts[0] == -2 && mSingleContext != -2)
            contexts = new long[] { mSingleContext };

        return build();
    }

    /**
     * The setters return this so calls chain, e.g. create(r, o).first(5).context(9).iterator();
     * values stay set across later iterator calls on the same builder.
     */
    public IteratorBuilder<T> first(long first) {
        x = first;

        return this;
    }

    public IteratorBuilder<T> second(long second) {
        y = second;

        return this;
    }

    public IteratorBuilder<T> third(long third) {
        z = third;

        return this;
    }

    /**
     * Replaces any earlier list with exactly one context.
     */
    public IteratorBuilder<T> context(long context) {
        contexts = new long[] {context};

        return this;
    }

    public IteratorBuilder<T> contexts(long[] contexts) {
        assert (contexts != null && contexts.length >= 1) : Arrays.toString(contexts) ;

        // Copies the array, so later changes by the caller do not reach this builder; the entries
        // keep the caller's order, and getContextIterator seeks through them in that order.
        this.contexts = Arrays.copyOf(contexts, contexts.length);

        return this;
    }

    /**
     * True only for a single context that ID.isWildcard rejects; a list of two or more entries is
     * never single, even if every entry is equal.
     */
    protected boolean isSingleContext() {
        return contexts.length == 1 && !ID.isWildcard(contexts[0]);
    }

    protected boolean isWildcardContext() {
        return contexts.length == 1 && ID.isWildcard(contexts[0]);
    }

    /**
     * A wildcard yields each context from contexts[0] up to, but not including, Long.MAX_VALUE.
     * Otherwise the array itself is walked, with linear or binary seeking chosen by its length.
     */
    protected SkippingLongIterator getContextIterator() {
        if (isWildcardContext()) {
            return LongIterators.forUnboundedRange(contexts[0]);
        }
        else {
            return LongIterators.forArray(contexts);
        }
    }

    /**
     * Widens an unbound position for an upper bound, e.g. (5, 0, 0) becomes (5, MAX, MAX), so
     * every entry under prefix 5 falls inside the range.
     */
    private static long unboundedIfZero(long x) {
        return (x == 0) ? Long.MAX_VALUE : x;
    }

    private static Predicate<SupportsContext> contextEquals(final long context) {
        return new Predicate<SupportsContext>() {
            @Override
            public boolean apply(final SupportsContext s) {
                return s.getContext() == context;
            }
        };
    }

    private static Predicate<SupportsContext> contextNotEquals(final long context) {
        return new Predicate<SupportsContext>() {
            @Override
            public boolean apply(final SupportsContext s) {
                return s.getContext() != context;
            }
        };
    }

    /**
     * The hash set is built once, so each test is a single lookup; duplicate contexts collapse
     * into one entry.
     */
    private static Predicate<SupportsContext> contextIn(final long[] contexts) {
        final LongOpenHashSet set = LongOpenHashSet.from(contexts);

        return new Predicate<SupportsContext>() {
            @Override
            public boolean apply(final SupportsContext s) {
                return set.contains(s.getContext());
            }
        };
    }

    /**
     * Applies the context restriction to an iterator whose range did not already bound the
     * context. -2 passes everything, 0 drops only elements whose context is -1, another single
     * value keeps exact matches, and a list keeps members of the set, e.g. {4, 9} keeps contexts 4
     * and 9.
     */
    protected SkippingIterator<T> filterContextsIfNecessary(SkippingIterator<T> iter) {
        if (contexts.length == 1) {
            if (contexts[0] == -2) {
                return iter;
            }
            else if (contexts[0] == 0) {
                return SkippingIterators.filter(iter, contextNotEquals(-1));
            }
            else {
                return SkippingIterators.filter(iter, contextEquals(contexts[0]));
            }
        }
        else {
            return SkippingIterators.filter(iter, contextIn(contexts));
        }
    }

    private static class ContextIndexBuilder extends IteratorBuilder<ContextCount> {
        private ContextIndexBuilder(ContextIndex idx) {
            super(idx);
        }

        @Override
        protected void checkArguments() {
            // A context index has no positions, so any bound x, y or z is rejected.
            if (x != 0 || y != 0 || z != 0) {
                throw new IllegalArgumentException("Cannot set a value for x, y or z for an iterator over a context index");
            }
        }

        @Override
        public SkippingIterator<ContextCount> build() {
            // With one context, the scan is a range on the context field: -2 scans everything, 0
            // covers (0, 0) to (0, MAX), and context c covers c to c + 1, e.g. 9 gives (0, 9) to
            // (0, 10). A list of contexts falls back to a full scan filtered through the set.
            if (contexts.length == 1) {
                if (contexts[0] == -2L) {
                    return mIndex.iterator();
                }
                else if (contexts[0] == 0L) {
                    return mIndex.iterator(new ContextCountImpl(0L, 0L),
                            new ContextCountImpl(0L, Long.MAX_VALUE));
                }
                else {
                    return mIndex.iterator(new ContextCountImpl(0L, contexts[0]),
                            new ContextCountImpl(0L, contexts[0] + 1L));
                }
            }
            else {
                return filterContextsIfNecessary(mIndex.iterator());
            }
        }
    }

    private static class UnaryBuilder extends IteratorBuilder<Triple> {
        private UnaryBuilder(UnaryIndex idx) {
            super(idx);
        }

        @Override
        protected void checkArguments() {
            if (y != 0 || z != 0) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }
        }

        @Override
        public SkippingIterator<Triple> build() {
            // Can use exact range
            if (x != 0) {
                // With x bound and a wildcard context, the range starts at context contexts[0] and
                // runs to the largest context under prefix x.
                if (isWildcardContext()) {
                    return mIndex.iterator(new TripleImpl(x, 0L, contexts[0]),
                            new TripleImpl(x, 0L, Long.MAX_VALUE));
                }
                // Can use range for single context
                else if (isSingleContext()) {
                    // Example: x = 5 with context 9 scans (5, 0, 9) to (5, 0, 10).
                    return mIndex.iterator(new TripleImpl(x, 0L, contexts[0]),
                            new TripleImpl(x, 0L, contexts[0] + 1L));
                }
                // Scan range for any graph in a list of graphs
                else {
                    // Widens to every context under prefix x and leaves the context test to
                    // filterContextsIfNecessary.
                    return filterContextsIfNecessary(mIndex.iterator(new TripleImpl(x, 0L, 0L),
                            new TripleImpl(x, 0L, Long.MAX_VALUE)));
                }
            }
            // Scan entire index
            else {
                return filterContextsIfNecessary(mIndex.iterator());
            }
        }
    }

    private static class BinaryBuilder extends BinaryQuadBuilder {
        public BinaryBuilder(BinaryIndex idx) {
            super(idx);
        }

        @Override
        protected SkippingIterator<Quad> iteratePair(long first, long second) {
            // Zero marks an unbound half of the pair handed over by build.
            boolean firstZero = first == 0;
            boolean secondZero = second == 0;

            // Can iterate over a specific range of the index
            if (!firstZero && !secondZero) {
                if (isWildcardContext()) {
                    return mIndex.iterator(new QuadImpl(first, second, 0L, contexts[0]),
                            new QuadImpl(first, second, 0L, Long.MAX_VALUE));
                }
                // Can iterate over exact range
                else if (isSingleContext()) {
                    return mIndex.iterator(new QuadImpl(first, second, 0L, contexts[0]),
                            new QuadImpl(first, second, 0L, contexts[0] + 1L));
                }
                // Scan range for any graph in a list of graphs
                else {
                    return filterContextsIfNecessary(mIndex.iterator(new QuadImpl(first, second, 0L, 0L),
                            new QuadImpl(first, second, 0L, Long.MAX_VALUE)));
                }
            }
            // Scan entire index
            else if (firstZero && secondZero)  {
                return filterContextsIfNecessary(mIndex.iterator());
            }
            // Only one of the values is bound
            else {
                // The start keeps the zeros while the end widens them, e.g. first 5 and second 0
                // give (5, 0, 0, 0) to (5, MAX, 0, MAX), and the context filter is then applied to
                // that range.
                return filterContextsIfNecessary(mIndex.iterator(new QuadImpl(first, second, 0L, 0L),
                        new QuadImpl(unboundedIfZero(first), unboundedIfZero(second), 0L, Long.MAX_VALUE)));
            }
        }
    }

    private static class TertiaryBuilder extends TertiaryQuadBuilder {
        public TertiaryBuilder(TertiaryIndex idx) {
            super(idx);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // The start uses contexts[0] as its context, and filterContextsIfNecessary enforces
            // the full restriction, e.g. x = 5 with contexts {4, 9} scans (5, 0, 0, 4) to (5, MAX,
            // MAX, MAX) and keeps only contexts 4 and 9.
            Quad start = IndexUtils.quad(x, y, z, contexts[0]);
            Quad end = IndexUtils.quad(unboundedIfZero(x), unboundedIfZero(y), unboundedIfZero(z), Long.MAX_VALUE);

            return filterContextsIfNecessary(mIndex.iterator(start, end));
        }
    }

    private static class ContextFirstTertiaryBuilder extends TertiaryQuadBuilder {
        public ContextFirstTertiaryBuilder(TertiaryIndex idx) {
            super(idx);
        }

        @Override
        protected SkippingIterator<Quad> build() {
            // Scan entire index
            if (x == 0 && y == 0 && z == 0 && isWildcardContext()) {
                if (contexts[0] == -2)
                    return mIndex.iterator();
                else
                    return mIndex.iterator(IndexUtils.quad(0L, 0L, 0L, 0L));
            }
            // Scan a range
            else if (isSingleContext()) {
                // In a context-first index, a single context pins the leading field, so the
                // remaining positions form an ordinary prefix range.
                Quad exact = IndexUtils.quad(x, y, z, contexts[0]);

                // All positions bound: exact lookup
                if (x != 0 && y != 0 && z != 0) {
                    // A fully bound quad is answered by one contains check, which yields zero or
                    // one element.
                    return !mIndex.contains(exact) ? SkippingIterators.<Quad>emptyIterator()
                                                   : SkippingIterators.singletonIterator(exact, mIndex.comparator());
                }
                else {
                    // Example: x = 5 with context 9 scans (5, 0, 0, 9) to (5, MAX, MAX, 9).
                    Quad other = IndexUtils.quad(unboundedIfZero(x),
                                                 unboundedIfZero(y),
                                                 unboundedIfZero(z),
                                                 contexts[0]);

                    return mIndex.iterator(exact, other);
                }
            }
            // Create a wrapper iterator which forces seeks to close contexts
            else {
                // Several contexts, or a wildcard combined with bound positions, are visited one
                // context at a time by seeking between them.
                return new QuadContextIterator(mIndex, x, y, z, getContextIterator());
            }
        }
    }

    private static abstract class TertiaryQuadBuilder extends IteratorBuilder<Quad>  {
        public TertiaryQuadBuilder(TertiaryIndex idx) {
            super(idx);
        }

        /**
         * Rejects patterns whose bound positions do not form a leading run of the sort order,
         * because one range scan could not isolate them; in SPO, for example, binding P or O
         * without S throws, and so does binding S and O without P. Each order and its variant with
         * a trailing C share the same rule.
         */
        @Override
        protected void checkArguments() {
           // Make sure we're iterating over the correct quads
           switch (mIndex.order()) {
               case SPO:
               case SPOC:
                   if (x == 0 && (y != 0 || z != 0)) {
                       throw new IllegalArgumentException("SPO ordered index, but S is not specified," +
                                                          " need to provide a value for first or use a different IndexOrder");
                   }
                   else if (x != 0 && y == 0 && z != 0) {
                       throw new IllegalArgumentException("SPO ordered index, but P is not specified and O is, need to provide a value for second or use a different IndexOrder");
                   }
                   break;
               case SOP:
               case SOPC:
                   if (x == 0 && (y != 0 || z != 0)) {
                       throw new IllegalArgumentException("SOP ordered index, but S is not specified, need to provide a value for first or use a different IndexOrder");
                   }
                   else if (x != 0 && y != 0 && z == 0) {
                       throw new IllegalArgumentException("SOP ordered index, but O is not specified and P is, need to provide a value for third or use a different IndexOrder");
                   }
                   break;
               case PSO:
               case PSOC:
                   if (y == 0 && (x != 0 || z != 0)) {
                       throw new IllegalArgumentException("PSO ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
                   }
                   else if (x == 0 && y != 0 && z != 0) {
                       throw new IllegalArgumentException("PSO ordered index, but S is not specified and O is, need to provide a value for first or use a different IndexOrder");
                   }
                   break;
               case POS:
               case POSC:
                   if (y == 0 && (x != 0 || z != 0)) {
                       throw new IllegalArgumentException("POS ordered index, but S is not specified, need to provide a value for second or use a different IndexOrder");
                   }
                   else if (x != 0 && y != 0 && z == 0) {
                       throw new IllegalArgumentException("POS ordered index, but O is not specified and S is, need to provide a value for third or use a different IndexOrder");
                   }
                   break;
               case OSP:
               case OSPC:
                   if (z == 0 && (x != 0 || y != 0)) {
                       throw new IllegalArgumentException("OSP ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                   }
                   else if (x == 0 && y != 0 && z != 0) {
                       throw new IllegalArgumentException("OSP ordered index, but S is not specified and P is, need to provide a value for first or use a different IndexOrder");
                   }
                   break;
               case OPS:
               case OPSC:
                   if (z == 0 && (x != 0 || y != 0)) {
                       throw new IllegalArgumentException("OPS ordered index, but O is not specified, need to provide a value for third or use a different IndexOrder");
                   }
                   else if (x != 0 && y == 0 && z != 0) {
                       throw new IllegalArgumentException("OPS ordered index, but P is not specified and S is, need to provide a value for second or use a different IndexOrder");
                   }
                   break;
               default:
                   // Any order that is not tertiary and reaches this builder is rejected here.
                   throw new IllegalArgumentException("Illegal tertiary index order: " + mIndex.order());
           }
        }
    }

    /**
     * IteratorBuilder which uses the BinaryIndex scanning strategy but guarantees that values
     * are returned in context according the context ordering
     */
    private static class ContextFirstBinaryBuilder extends BinaryQuadBuilder {
        public ContextFirstBinaryBuilder(BinaryIndex idx) {
            super(idx);
        }

        @Override
        protected SkippingIterator<Quad> iteratePair(long first, long second) {
            // Scan the entire index
            if (first == 0 && second == 0 && isWildcardContext()) {
                if (contexts[0] == -2)
                    return mIndex.iterator();
                else
                    return mIndex.iterator(IndexUtils.quad(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, -1));
            }
            // Use a context iterator
            else {
                // The pair becomes the leading bound with z left at zero, and each context is
                // visited in turn.
                return new QuadContextIterator(mIndex, first, second, 0L, getContextIterator());
            }
        }
    }

    private static abstract class BinaryQuadBuilder extends IteratorBuilder<Quad> {
        public BinaryQuadBuilder(BinaryIndex idx) {
            super(idx);
        }

        @Override
        protected void checkArguments() {
            // A binary index has only two positions, so z must stay zero.
            if (z != 0) {
                throw new IllegalArgumentException("Cannot set a value for z for an iterator over a binary index");
            }

            // The primary value may not be unbound while the secondary is bound, e.g. for SP,
            // first = 0 with second = 7 throws. Orders not listed pass here and are rejected later
            // by primaryQuad.
            switch (mIndex.order()) {
                case SP:
                case SPC:
                case SO:
                case SOC:
                    if (x == 0 && y != 0) { throw new IllegalArgumentException("S is primary sort order, but no value for S is specified, you must provide a value for first or use a different index order"); }
                    break;
                case PS:
                case PSC:
                    if (y == 0 && x != 0) { throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for second or use a different index order"); }
                    break;
                case PO:
                case POC:
                    if (x == 0 && y != 0) { throw new IllegalArgumentException("P is primary sort order, but no value for P is specified, you must provide a value for first or use a different index order"); }
                    break;
                case OP:
                case OPC:
                case OS:
                case OSC:
                    if (x != 0 && y == 0) { throw new IllegalArgumentException("O is primary sort order, but no value for O is specified, you must provide a value for second or use a different index order"); }
                    break;
                default:
                    break;
            }
        }

        /**
         * Return the primary Quad for the builder
         * @return the Quad
         */
        protected Quad primaryQuad() {
            // Places x and y into the IndexUtils.quad arguments that match the order, e.g. SO
            // passes x first and y third, and every other argument is zero.
            switch (mIndex.order()) {
                case SP:
                case SPC:
                    return IndexUtils.quad(x, y, 0L, 0L);
                case SO:
                case SOC:
                    return IndexUtils.quad(x, 0L, y, 0L);
                case PS:
                case PSC:
                    return IndexUtils.quad(x, y, 0L, 0L);
                case PO:
                case POC:
                    return IndexUtils.quad(0L, x, y, 0L);
                case OS:
                case OSC:
                    return IndexUtils.quad(x, 0L, y, 0L);
                case OP:
                case OPC:
                    return IndexUtils.quad(0L, x, y, 0L);
                default:
                    throw new IllegalArgumentException("Illegal order: " + mIndex.order());
            }
        }

        /**
         * Return a skipping iterator over range of binary index
         * @param first The primary value
         * @param second The secondary value
         * @return the iterator
         */
        protected abstract SkippingIterator<Quad> iteratePair(long first, long second);

        @Override
        protected SkippingIterator<Quad> build() {
            // Maps the builder values into a quad, then lets the PairSelector for this order
            // decide which of them become first and second for iteratePair.
            Quad primary = primaryQuad();

            PairSelector selector = PairSelector.getSelector(mIndex.order());

            long first = selector.first(primary);
            long second = selector.second(primary);

            return iteratePair(first, second);
        }
    }

    /**
     * IteratorBuilder which uses the UnaryIndex scanning strategy but guarantees that values
     * are returned in context according the context ordering
     */
    private static class ContextFirstUnaryBuilder extends IteratorBuilder<Triple> {
        private ContextFirstUnaryBuilder(UnaryIndex idx) {
            super(idx);
        }

        @Override
        protected void checkArguments() {
            if (y != 0 || z != 0) {
                throw new IllegalArgumentException("Cannot set a value for y or z for an iterator over a unary index");
            }
        }

        @Override
        public SkippingIterator<Triple> build() {
            // Scan entire index
            if (x == 0 && contexts.length == 1) {
                // -2 scans everything, 0 spans all x and all contexts, and another context c spans
                // all x within c, e.g. 9 gives (0, 0, 9) to (MAX, 0, 9).
                if (contexts[0] == -2) return mIndex.iterator();
                else if (contexts[0] == 0) return mIndex.iterator(new TripleImpl(0L, 0L, 0L),
                        new TripleImpl(Long.MAX_VALUE, 0L, Long.MAX_VALUE));
                return mIndex.iterator(new TripleImpl(0L, 0L, contexts[0]),
                        new TripleImpl(Long.MAX_VALUE, 0L, contexts[0]));
            }
            // Scan a range
            else if (isSingleContext()) {
                // Example: x = 5 in context 9 scans (5, 0, 9) to (6, 0, 9).
                return mIndex.iterator(new TripleImpl(x, 0L, contexts[0]),
                        new TripleImpl(x + 1L, 0L, contexts[0]));
            }
            // Iterate the secondary indexes as a single unified index
            else {
                // A bound x combined with several contexts or a wildcard is walked one context at
                // a time.
                return new TripleContextIterator(mIndex, x, getContextIterator());
            }
        }
    }

    /**
     * Iterator which wraps a NaryIndex iterator and uses the skipTo() method to skip
     * non-matching contexts.  The values must be passed in graph-first order
     * @param <T> The type returned from the NaryIndex iterator()
     * @param <M> The mutable values used to construct the range
     */
    private abstract static class ContextSkippingIterator<T extends SupportsContext, M extends T> extends UnmodifiableIterator<T> implements SkippingIterator<T> {
        /**
         * Iterates over the whole index; ranges are produced by seeking it with skipTo rather than
         * by bounded iterators.
         */
        protected final SkippingIterator<T> mIter;

        protected final SkippingLongIterator mContexts;
        protected final Comparator<T> mComparator;

        /**
         * Mutable bounds reused for every context; only their context field changes, through
         * updateContext.
         */
        protected final M mBegin;
        protected final M mEnd;
        /**
         * The element fetched but not yet returned, or null when nothing is buffered or the scan
         * has ended.
         */
        protected T mNext = null;

        /**
         * Requires at least one context, which both bounds take as their starting context, and
         * then seeks the index to the lower bound.
         */
        private ContextSkippingIterator(NaryIndex<T> idx, M begin, M end, SkippingLongIterator contexts) {
            assert idx.order().isContextFirst();
            assert contexts.hasNext();

            mBegin = begin;
            mEnd = end;
            mIter = idx.iterator();
            mContexts = contexts;
            mComparator = idx.comparator();

            // Set first context
            long c = mContexts.next();

            updateContext(mBegin, c);
            updateContext(mEnd, c);

            fetchNext(true);
        }

        @Override
        public Comparator<T> comparator() {
            return mComparator;
        }

        /**
         * Fills mNext only while it is empty. When an element lies past mEnd, the candidate
         * context is the later of the current context + 1 and the element's own context, and the
         * context iterator supplies the first allowed context at or after it. E.g. with contexts
         * {3, 7}, current context 3 and an element in context 5, the candidate is 5, the seek
         * gives 7, the bounds move to 7, and the index is skipped to the new lower bound.
         */
        private void fetchNext(boolean setup) {
            if (mNext == null && mIter.hasNext()) {
                // Seek to first value if setup
                mNext = setup ? mIter.skipTo(mBegin) : mIter.next();

                // Loops because the skip into a new context can also land beyond its upper bound,
                // e.g. when that context has nothing in range.
                while (mNext != null && mComparator.compare(mNext, mEnd) > 0) {
                    long next = Math.max(mBegin.getContext() + 1L, mNext.getContext());

                    next = mContexts.seek(next);

                    // Long.MIN_VALUE is what seek returns when no context is left, so the scan
                    // ends here.
                    if (next == Long.MIN_VALUE) {
                        // Exceeded final context so no more results
                        mNext = null;
                        return;
                    }

                    updateContext(mBegin, next);
                    updateContext(mEnd, next);

                    // Skipping to the first possible value in new context
                    if (mNext.getContext() != next || mComparator.compare(mNext, mBegin) < 0) {
                        mNext = mIter.skipTo(mBegin);
                    }
                }
            }
        }

        protected abstract void updateContext(M ctx, long context);

        @Override
        public boolean hasNext() {
            // The fetching happens here, so repeated hasNext calls keep the same buffered element.
            fetchNext(false);

            return mNext != null;
        }

        @Override
        public T next() {
            if (!hasNext()) { throw new NoSuchElementException(); }

            T n = mNext;

            // Clearing the buffer lets the next hasNext fetch a new element.
            mNext = null;

            return n;

        }

        @Override
        public T skipTo(final T to) {
            if (mNext == null || mComparator.compare(mNext, to) < 0) {
                long context = to.getContext();

                if (context > mBegin.getContext()) {
                    updateContext(mEnd, context);

                    // my comparator should be totally ordered by context so this will be the initial context for the range scan
                    if (mComparator.compare(mEnd, to) < 0) {
                        updateContext(mEnd, context++);
                    }

                    updateContext(mEnd, context);
                }
            }

            // Returns the buffered or next in-range element, or null when none is left.
            return hasNext() ? next() : null;
        }
    }

    private static class QuadContextIterator extends ContextSkippingIterator<Quad, MutableQuadImpl> {
        private QuadContextIterator(NaryIndex<Quad> idx,
                long x, long y, long z,
                SkippingLongIterator contexts) {
            super(idx, lowerBoundQuad(x, y, z), upperBoundQuad(x, y, z), contexts);
        }

        private static MutableQuadImpl lowerBoundQuad(long x, long y, long z) {
           // The context of this bound is set through updateContext in the parent constructor
           // before any comparison.
           return new MutableQuadImpl(x, y, z);
        }

        private static MutableQuadImpl upperBoundQuad(long x, long y, long z) {
            // Unbound positions widen to Long.MAX_VALUE, e.g. (5, 0, 0) becomes (5, MAX, MAX).
            return new MutableQuadImpl(IteratorBuilder.unboundedIfZero(x),
                                       IteratorBuilder.unboundedIfZero(y),
                                       IteratorBuilder.unboundedIfZero(z));
        }

        @Override
        protected void updateContext(MutableQuadImpl ctx, long context) {
            ctx.setContext(context);
        }
    }

    private static class TripleContextIterator extends ContextSkippingIterator<Triple, MutableTripleImpl> {
        private TripleContextIterator(NaryIndex<Triple> idx,
                long x,
                SkippingLongIterator contexts) {
            super(idx, lowerBoundTriple(x), upperBoundTriple(x), contexts);
        }

        private static MutableTripleImpl lowerBoundTriple(long x) {
           // The -1 context is overwritten through updateContext in the parent constructor before
           // the first seek.
           return new MutableTripleImpl(x, 0L, -1L);
        }

        private static MutableTripleImpl upperBoundTriple(long x) {
            // An unbound x widens to Long.MAX_VALUE and the middle field is Long.MAX_VALUE, so the
            // entries under x in the current context sort at or below this bound.
            return new MutableTripleImpl(IteratorBuilder.unboundedIfZero(x),
                                         Long.MAX_VALUE,
                                         -1L);
        }

        @Override
        protected void updateContext(MutableTripleImpl ctx, long context) {
            ctx.setContext(context);
        }
    }
}
