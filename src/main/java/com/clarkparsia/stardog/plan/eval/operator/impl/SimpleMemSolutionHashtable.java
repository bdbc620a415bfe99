/*
 * Groups solutions in memory by a long key derived from join-key values, so that matching
 * solutions can be fetched together. Solutions sharing a key form a chain through their own next
 * links, and only the head of each chain is stored in the map. add, get, contains and the bucket
 * iteration all walk these chains.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A simple in-memory hashtable from Long to Solution, based on HashMap.
 * @see SolutionHashtable
 */
final class SimpleMemSolutionHashtable implements SolutionHashtable {
    private final HashMap<Long, Solution> buckets = new HashMap<>(1024);
    private int[] joinKeys;
    /**
     * Shared by every multi-key hashOf call and overwritten each time.
     */
    private long[] keyBuffer; // re-used to help avoid allocations/GC

    @Inject
    SimpleMemSolutionHashtable(@Assisted int... joinKeys) {
        this.joinKeys = joinKeys;
        this.keyBuffer = new long[joinKeys.length];
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        return new BucketIteration();
    }

    @Override
    public void add(Solution sol) {
        long hash = hashOf(sol, -1);
        Solution existingSolution = buckets.get(hash);
        // Clearing the link drops any chain the solution was in before, and ends the chain if the
        // solution becomes a head.
        sol.setNext(null);
        if(existingSolution != null) {
            Solution next = existingSolution.getNext();
            // New solutions are linked right after the head: with a chain A, B, adding C gives A,
            // C, B.
            existingSolution.setNext(sol);
            sol.setNext(next);
        }
        else {
            buckets.put(hash, sol);
        }
    }

    /**
     * With no join keys, the key is the value at varId when varId is non-negative, and otherwise
     * the solution's own value. With one join key, that variable's value is used as is. Several
     * join keys are combined by Arrays.hashCode, so distinct key tuples can end up in the same
     * chain.
     */
    private long hashOf(Solution sol, int varId) {
        if (joinKeys == null || joinKeys.length == 0) {
            return varId >= 0 ? sol.get(varId) : sol.getValue();
        } else if (joinKeys.length == 1) {
            return sol.get(joinKeys[0]);
        } else {
            for (int i = 0; i < joinKeys.length; i++) {
                keyBuffer[i] = sol.get(joinKeys[i]);
            }
            return Arrays.hashCode(keyBuffer);
        }
    }

    @Override
    public int size() {
        // Counts distinct keys, not stored solutions.
        return buckets.size();
    }

    @Override
    public Iteration<Solution, OperatorException> get(Solution sol, int varId) {
        long hash = hashOf(sol, varId);
        Solution existingSolution = buckets.get(hash);
        if(existingSolution != null) {
            return new LinkedList(existingSolution, -1L).iteration();
        }
        else {
            // Returns null rather than an empty iteration when no chain matches.
            return null;
        }
    }

    @Override
    public boolean contains(Solution sol) {
        long hash = hashOf(sol, -1);
        Solution existingSolution = buckets.get(hash);
        while(existingSolution != null) {
            if(existingSolution.equals(sol)) {
                return true;
            }
            existingSolution = existingSolution.getNext();
        }
        
        return false;
    }

    class BucketIteration extends AbstractIteration<Solution, OperatorException> {
        Iterator<Long> keys = null;        
        Solution current = null;

        BucketIteration() {
            keys = buckets.keySet().iterator();
            current = null;
        }

        private boolean hasRemaining() {
            return this.current != null || keys.hasNext();
        }

        @Override
        protected Solution computeNext() {
            if(!hasRemaining()) return endOfData();
            Solution next = null;
            // Starts the chain of the next key when no chain is in progress; returning a chain's
            // last solution sets current back to null.
            if (current == null) {
                next = current = buckets.get(keys.next());
            }
            next = current;
            current = current.getNext();
            return next;
        }
    }
}
