/*
 * Keeps characteristic sets in a trie keyed by each set's signature keys and uses them to estimate
 * the result size of triple patterns joined on a shared subject. cardinality collects the bound
 * predicates, asks the trie for matching sets, and sums a per-set estimate. It then scales that
 * sum by subject-bound and unbound-predicate factors. Subclasses provide the trie and the per-set
 * subject and object storage.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.LongOpenHashSet;
import com.clarkparsia.common.graph.Trie;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.TripleImpl;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.plan.ScanNode;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractCharacteristicSets implements Iterable<AbstractCharacteristicSet> {

    /**
     * Any IOException from the writer is swallowed, so the printed output may be partial.
     */
    protected void print(Writer out) {
        try {
            getTrie().print(out);
        } catch (IOException e) {
        }
    }

    protected abstract Trie<AbstractCharacteristicSet> getTrie();

    protected abstract void addSubjectToCharacteristicSet(AbstractCharacteristicSet set, long subject);

    protected abstract void addObjectToCharacteristicSet(AbstractCharacteristicSet set, long predicate, long object);

    protected abstract LongIterator subjectIterator(AbstractCharacteristicSet set);

    protected abstract LongIterator objectIterator(AbstractCharacteristicSet set);


    public void add(AbstractCharacteristicSet set) {
        getTrie().put(set.getSignature().getKeys(), set);
    }

    /**
     * Returns -1 when no set matches. Per matching set, each unbound-object pattern multiplies in
     * count/distinct. Of the bound-object patterns, only the single smallest objects-per-property
     * ratio below 1 is used, together with its property's count/distinct. Example: distinct 100,
     * p1 count 150 with an unbound object, and p2 count 100 with object count 5. That gives 1.5 *
     * (100/100) * 0.05, and 100 times that is 7.5.
     */
    protected double cardinality(final IndexReader reader, final Collection<ScanNode> nodes) {
		double cardinality = 0;
		// collects the triple patterns whose predicate is unbound
		Collection<ScanNode> filteredOutNodes = Sets.newHashSet();
		// since we're joining triple patterns of the form { s p1 o, s p2 o, s p3 o} collect all properties
		final LongOpenHashSet propertySet = new LongOpenHashSet();
		
		// Product of the selectivities of subject-bound patterns, applied to the final result.
		double acs = 1;
		for (final ScanNode node : nodes) {
			if (node.getSubject().hasValue()) {
				acs *= pairSelectivity(reader, node.getPredicate(), node.getSubject());
			}
			if (node.getPredicate().hasValue()) {
				propertySet.add(node.getPredicate().getIndex());
			} else {
				filteredOutNodes.add(node);
			}
		}
		// Sorted so that the trie lookup receives keys in ascending order.
		long[] propertyArray = propertySet.toArray();
		Arrays.sort(propertyArray);

		Collection<AbstractCharacteristicSet> cand = getMatchingSets(propertyArray);
		
		if (cand.isEmpty()) return -1;
		double sum = 0;
		for (AbstractCharacteristicSet set : cand) {
			double mul = 1;
			// Starting at 1 means a bound object only takes effect when its ratio is below 1.
			// Otherwise it leaves the estimate unchanged.
			double lowestPropertyCount = 1;
			long lowestProperty = -1;

			for (final ScanNode node : nodes) {
				if (!node.getPredicate().hasValue()) continue;
				if (node.getObject().hasValue()) {
					double avgReverseCount = averageObjectsPerProperty(set, node.getPredicate(), node.getObject());
					if (avgReverseCount < lowestPropertyCount) {
						lowestPropertyCount = avgReverseCount;
						lowestProperty = node.getPredicate().getIndex();
					}
				} else {
					mul *= 1. * set.getPropertyCount(node.getPredicate().getIndex()) / set.getDistinct();
				}
			}
			
			// -1 means no bound-object pattern qualified, so no extra property factor applies.
			if (lowestProperty>0) {
				mul *= 1. * set.getPropertyCount(lowestProperty) / set.getDistinct();
			}
			sum += set.getDistinct() * mul * lowestPropertyCount;
		}
		cardinality += sum;
		
		// Each unbound-predicate pattern multiplies by the number of triples with its object, or
		// by the whole index size when the object is also unbound.
		if (!filteredOutNodes.isEmpty()) {
			for (ScanNode node: filteredOutNodes) {
				if (node.getObject().hasValue()) {
					cardinality *= EstimateCardinality.getCardinality(reader, new Variable(0), new Variable(1), node.getObject());
				}
				else {
					cardinality *= reader.size();
				}
			}
		}
		
		return cardinality * acs;
	}
    	
    protected Collection<AbstractCharacteristicSet> getMatchingSets(long[] propertyArray) {
        // With no trie the result is empty, so cardinality returns -1.
        return getTrie() == null ?
                Collections.<AbstractCharacteristicSet>emptySet() :
                getTrie().getAllMatchingValues(propertyArray);
    }

    protected Collection<AbstractCharacteristicSet> getApproximatelyMatchingSets(long[] propertyArray) {
        return getTrie().getApproximatelyMatchingValues(propertyArray);
    }

    private double averageObjectsPerProperty(final AbstractCharacteristicSet cs, final Variable predicate, final Variable object) {
        return 1.0 * cs.getObjectCount(object.getIndex()) / cs.getPropertyCount(predicate.getIndex());
    }

    /**
     * With a bound predicate, the result is triples with that predicate and subject divided by all
     * triples with the predicate. Otherwise it is the subject's triple count divided by the size
     * of the subject index.
     */
    private double pairSelectivity(IndexReader reader, Variable predicate, Variable subject) {
        if (predicate.hasValue()) {
            final double pCardinality = EstimateCardinality.getCardinality(reader, new Variable(0), predicate, new Variable(1));
            final long psSize = reader.getBinaryIndex(IndexOrder.PS).count(new TripleImpl(predicate.getIndex(), subject.getIndex()));
            return psSize / pCardinality;
        }
        final long sCardinality = EstimateCardinality.getCardinality(reader, subject, new Variable(0), new Variable(1));
        return 1. * sCardinality / reader.getUnaryIndex(IndexOrder.S).size();
    }

    public long size() {
        return getTrie().size();
    }

    @Override
    public Iterator<AbstractCharacteristicSet> iterator() {
        // Callers cannot remove sets through this iterator.
        return Iterators.unmodifiableIterator(getTrie().values().iterator());
    }

    protected List<AbstractCharacteristicSet> getAllCharacteristicSets() {
        return getTrie().values();
    }

    protected AbstractCharacteristicSet createNewCharacteristicSet(final long distinct,  LongIntOpenHashMap propertyMap) {
        return new MemCharacteristicSet(propertyMap, distinct);
    }
}
