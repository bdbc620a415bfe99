/*
 * The order-based overload reads the stored size of the context, unary, binary or ternary index
 * chosen by the order's arity. The variable-based overload picks an index order from which of
 * subject, predicate and object are bound. It then sums per-entry counts through countWithLimit,
 * which samples at most NAMED_GRAPH_LIMIT entries before extrapolating.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.ID;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;

import java.util.Iterator;

/**
 * EstimateCardinality computes the size of an index, or finds an estimate between a bounded interval on that
 * index.
 */
public final class EstimateCardinality {

    /**
     * Number of entries countWithLimit sums exactly before it switches to extrapolation.
     */
    public static final int NAMED_GRAPH_LIMIT = 1000;

    public static long getCardinality(IndexReader reader, IndexOrder order) {
        // The switch uses the requested order's arity, while the index lookup uses the order
        // returned here.
        IndexOrder foundOrder = IndexUtils.selectOrder(reader, order, true);
        switch (order.getArity()) {
            case 0:
                // Arity 0 reads the context index directly, so foundOrder is not used.
                return reader.getContextIndex().size();
            case 1:
                return reader.getUnaryIndex(foundOrder).size();
            case 2:
                return reader.getBinaryIndex(foundOrder).size();
            case 3:
                return reader.getTertiaryIndex(foundOrder).size();
            default:
                throw new AssertionError("Invalid order: " + order);
        }
    }

    public static long getCardinality(IndexReader ir, Variable _s, Variable _p, Variable _o) {
        return getCardinality(ir, _s, _p, _o, -2L);
    }

    public static long getCardinality(IndexReader ir, Variable _s, Variable _p, Variable _o, long... _g) {
        if (_s.hasValue()) {
            if (_p.hasValue()) {
                if (_o.hasValue()) {
                    // Fully bound patterns return 1 without checking that the triple exists.
                    return 1;
                } else { // _o is a variable
                    return cardinalityByPair(ir, IndexOrder.SPC, _s.getIndex(), _p.getIndex(), _g);
                }
            } else { // _p is a variable
                if (_o.hasValue()) {
                    // Subject and object bound: OSC takes the object as first key and the subject
                    // as second.
                    return cardinalityByPair(ir, IndexOrder.OSC, _o.getIndex(), _s.getIndex(), _g);
                } else { // _o is a variable
                    return cardinalityByOne(ir, IndexOrder.SC, _s.getIndex(), _g);
                }
            }
        } else
        // _s is a variable
        {
            if (_p.hasValue()) {
                if (_o.hasValue()) {
                    return cardinalityByPair(ir, IndexOrder.POC, _p.getIndex(), _o.getIndex(), _g);
                } else { // _o is a variable
                    return cardinalityByOne(ir, IndexOrder.PC, _p.getIndex(), _g);
                }
            } else // _p is a variable
            {
                if (_o.hasValue()) {
                    return cardinalityByOne(ir, IndexOrder.OC, _o.getIndex(), _g);
                } else // _o is a variable
                {
                    // Nothing bound: sums the per-context counts of the requested contexts.
                    return cardinalityOfContexts(ir, _g);
                }
            }
        }
    }

    private static long cardinalityByPair(IndexReader ir, IndexOrder io, long firstCons, long secondCons, long[] contexts) {
        Iterator<Quad> ite = IndexUtils.selectIterator(ir, io, true)
                                       .first(firstCons)
                                       .second(secondCons)
                                       .contexts(contexts).iterator();
        return countWithLimit(ir, ite, quadCount, contexts);
    }


    private static long cardinalityByOne(IndexReader ir, IndexOrder io, long firstCons, long[] contexts) {
        Iterator<Triple> ite = IndexUtils.selectIterator(ir, io, true)
                                         .first(firstCons)
                                         .contexts(contexts)
                                         .iterator();
        return countWithLimit(ir, ite, tripleCount, contexts);
    }

    private static long cardinalityOfContexts(IndexReader ir, long[] contexts) {
        Iterator<ContextCount> ite = IteratorBuilder.create(ir, IndexOrder.C)
                                                    .contexts(contexts)
                                                    .iterator();
        return countWithLimit(ir, ite, contextCount, contexts);
    }

    /**
     * Sums the count of up to NAMED_GRAPH_LIMIT entries. If entries remain, it returns the average
     * count per sampled entry times a scale. The scale is the context index size when the first
     * context is a wildcard, otherwise the number of contexts given. Example: 1000 entries summing
     * 5000, wildcard, 40 contexts gives 5 * 40 = 200.
     */
    private static <T> long countWithLimit(IndexReader reader, Iterator<T> iterator, CountFunction<T> function, long[] contexts) {
        int i = 0;
        long count = 0;
        while (i < NAMED_GRAPH_LIMIT && iterator.hasNext()) {
            count += function.getCount(iterator.next());
            i++;
        }
        if (iterator.hasNext()) {
            // Reads contexts[0], so extrapolation needs a non-empty contexts array; the arithmetic
            // is done in float before truncating to long.
            return (long) ((count / (float) i) * (ID.isWildcard(contexts[0]) ? (float) reader.getContextIndex().size() : contexts.length));
        } else {
            return count;
        }
    }

    /**
     * Extracts the count one iterator entry contributes to the sum.
     */
    private interface CountFunction<T> {
        long getCount(T val);
    }

    /**
     * Quads from pair lookups carry their count in Z.
     */
    private static final CountFunction<Quad> quadCount = new CountFunction<Quad>() {
        @Override
        public long getCount(Quad val) {
            return val.getZ();
        }
    };
    /**
     * Triples from single-key lookups carry their count in Y.
     */
    private static final CountFunction<Triple> tripleCount = new CountFunction<Triple>() {
        @Override
        public long getCount(Triple val) {
            return val.getY();
        }
    };

    /**
     * Context entries report their count directly.
     */
    private static final CountFunction<ContextCount> contextCount = new CountFunction<ContextCount>() {
        @Override
        public long getCount(ContextCount val) {
            return val.getCount();
        }
    };


}
