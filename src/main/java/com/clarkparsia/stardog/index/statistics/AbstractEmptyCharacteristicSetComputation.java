package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.graph.Trie;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.util.ProgressMonitor;

import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEmptyCharacteristicSetComputation {
    private static final Logger logger = LoggerFactory.getLogger(AbstractEmptyCharacteristicSetComputation.class);


    /**
     * Compute the characteristic sets of the raw database. If more than 1000 sets are found, they are merged down
     * to 1000 sets.
     */
    public Collection<AbstractCharacteristicSet> compute(IndexReader reader, AbstractCharacteristicSets charSets, ProgressMonitor prog) {
        Timer t = new Timer("char_set_subj.compute");
        t.start();

        Collection<AbstractCharacteristicSet> charSetList = computeAllCharacteristicSets(reader, charSets, prog);

        t.stop();
        logger.debug("{} finished in {}", t.getName(), t.format());

        // Only a result above 1000 is cut down, to exactly the 1000 sets with the most distinct
        // subjects. A result of 1000 or fewer is returned unchanged.
        if (charSetList.size() > 1000) {
            return merge(charSetList, 1000);
        } else {
            return charSetList;
        }
    }

    protected abstract Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader reader, AbstractCharacteristicSets charSets, ProgressMonitor prog);

    /**
     * Merges the characteristic sets until the number of sets is equal to _maxSets
     *
     * @param _charSets
     * @param _maxSets
     * @return a modified collection containing only _maxSets sets
     */
    protected Collection<AbstractCharacteristicSet> merge(final Collection<AbstractCharacteristicSet> _charSets, final int _maxSets) {
        Timer t = new Timer("char_set.merge");
        t.start();

        logger.debug("Total number of characteristic sets: " + _charSets.size());

        CharSetCardinalityComparator comparator = new CharSetCardinalityComparator();
        // The queue is a min-heap by distinct count, so peek() and poll() yield the smallest of
        // the kept sets.
        PriorityQueue<AbstractCharacteristicSet> topNSets = new PriorityQueue<AbstractCharacteristicSet>(_maxSets, comparator);

        // Requires _charSets.size() >= _maxSets, or the array size is negative. Every set that is
        // not kept fits in this array.
        AbstractCharacteristicSet[] toMergeSets = new AbstractCharacteristicSet[_charSets.size()-_maxSets];

        int numSets = 0;
        int setIndex = 0;

        AbstractCharacteristicSet smallestTop = null;
        for (AbstractCharacteristicSet charSet : _charSets) {
            if (numSets<_maxSets) {
                //We simply add the value to the priority queue until we've
                // reached the maximum number of characteristic sets that we want.
                topNSets.add(charSet);

            } else {
                // We use the priority queue here to save the top N sets and swap out
                // the smallest sets in our top MaxSets. This allows us to remove the smallest sets
                // from our list.  The nodes that are not in the priority queue (i.e. not in the top maxSets)
                // are added to an array we will later merge into their set of best "fits"
                AbstractCharacteristicSet smallest = (smallestTop == null) ? topNSets.peek() : smallestTop;
                AbstractCharacteristicSet extra = null;

                // A newcomer replaces the current minimum only when it is strictly larger; on a
                // tie the newcomer is the one left out.
                if (comparator.compare(smallest, charSet) < 0) {
                    // if the smallest of our top maxSets is smaller than the current set, swap
                    extra = topNSets.poll();
                    topNSets.add(charSet);
                    // Make a new smallest
                    smallestTop = topNSets.peek();
                } else {
                    // current set is smaller than our min
                        extra = charSet;
                }
                // Sets left out with 5 or fewer distinct subjects are dropped without being
                // merged. For example, a set with distinct 3 is simply lost.
                if (extra.getDistinct() > 5) {
                    toMergeSets[setIndex++] = extra;
                }
            }

            numSets++;
        }

        // Store the final top M here, this is what we expect to return
        final Trie<AbstractCharacteristicSet> finalSetsTrie = new Trie<AbstractCharacteristicSet>();
        // The trie holds the same objects as topNSets, so merges into trie values also change the
        // sets returned below.
        for (AbstractCharacteristicSet set : topNSets) {
            finalSetsTrie.put(set.getSignature().keys, set);
        }
        int round = 0;

        // Try to merge the smallest properties into one of the larger ones
        // Merge the small ones in, which may cause another to be picked later.
        // Merge the de-selected properties into the smaller characteristic sets
        logger.debug(setIndex + " sets to be merged");
        while (runMergeRound(finalSetsTrie,toMergeSets,comparator));

        if (topNSets.size() != _maxSets) {
            logger.error("The merge operation on characteristic sets produced " + topNSets.size() + " sets instead of the expected " + _maxSets);
        }

        t.stop();
        logger.debug("{} finished in {}", t.getName(), t.format());

        return topNSets;
    }

    private boolean runMergeRound(Trie<AbstractCharacteristicSet> finalSetsTrie, AbstractCharacteristicSet[] toMergeSets, CharSetCardinalityComparator comparator) {
        int newIndex = 0;

        // Remainders are written back from index 0 while reading. Because newIndex <= i, no unread
        // entry is overwritten, and the first null marks the end.
        for (int i=0;i<toMergeSets.length;i++) {
            if (toMergeSets[i] == null) {
                break;
            }
            AbstractCharacteristicSet toMergeCurrent = toMergeSets[i];

            Collection<AbstractCharacteristicSet> possibleSupersets = finalSetsTrie.getApproximatelyMatchingValues(toMergeCurrent.getSignature().keys);
            toMergeSets[i] = null;

            if (possibleSupersets.isEmpty()) {
                logger.error("Characteristic set " + toMergeCurrent + " can't be merged into any other sets and is lost");
                continue;
            }

            //Select the biggest one as the destination maybe consider the number of missing keys?
            AbstractCharacteristicSet candidateSet = selectLargest(possibleSupersets,comparator);
            List<Long> missingKeys = candidateSet.getSignature().getMissingKeys(toMergeCurrent.getSignature());

            //Superset, therefore we're good
            if (missingKeys.isEmpty() || missingKeys.size() >= toMergeCurrent.getSignature().length()) {
                candidateSet.add(toMergeCurrent);
                continue;
            }

            //Not a subset, therefore we've got a problem
            //Create a new characteristic set with only the missing keys and it's property counts
            LongIntOpenHashMap newPropertyList = new LongIntOpenHashMap(missingKeys.size());
            for (long key : missingKeys) {
                newPropertyList.put(key,toMergeCurrent.getPropertyCount(key));
            }

            // Add the new set into the list for merging
            toMergeSets[newIndex++] = new MemCharacteristicSet(newPropertyList,toMergeCurrent.getDistinct());

            //Merge the current characteristic set into the best one
            candidateSet.add(toMergeCurrent);
        }

        //TODO:: How do you stop this before the whole thing finishes?
        logger.debug("Merging round done, " + newIndex + " sets to be merged");
        // True while this round queued at least one remainder.
        return (toMergeSets[0] != null);
    }

    /**
     * Returns the set with the highest distinct count; on a tie the first one seen wins. Returns
     * null for an empty collection, but the caller never passes one.
     */
    private AbstractCharacteristicSet selectLargest(Collection<AbstractCharacteristicSet> list,CharSetCardinalityComparator comp) {
        AbstractCharacteristicSet big = null;
        for (AbstractCharacteristicSet arg : list) {
            if (big == null || comp.compare(big,arg) < 0) {
                big = arg;
            }
        }
        return big;
    }
}
