package com.clarkparsia.stardog.plan.eval.operator.util;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.hash.AbstractHasher;
import com.clarkparsia.common.hash.ConcatenatedPrimitiveSink;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.MutableSolutionTable;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionKey;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequence;
import com.clarkparsia.stardog.plan.eval.operator.SolutionSequences;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Sets;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashCodes;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Two-way cuckoo hash from join key to the sequence of solutions sharing it. Each key lives either
 * in its primary slot, in the lower half, or in its secondary slot, in the upper half.
 */
public final class SolutionTableImpl implements MutableSolutionTable {
    private final Funnel<Solution> funnel;

    /**
     * 1024 slots, split into halves of 512. Masking with half - 1 needs half to be a power of two,
     * and doubling the table keeps it one.
     */
    private TableEntry[] buckets = new TableEntry[1 << 10];
    private int half = buckets.length >> 1;

    /**
     * Counts solutions, not keys or occupied slots.
     */
    private int count = 0;

	private final Supplier<MutableSolutionSequence> sequenceSupplier;
	private final Supplier<SolutionKeySink> sinkSupplier;

	/**
	 * An empty collection is rejected. With exactly one index the cheaper single-long key is used.
	 */
	public static MutableSolutionTable createTable(final Collection<Integer> indexes) {
		Preconditions.checkArgument(!indexes.isEmpty(), "Cannot have empty keys");
		if (indexes.size() == 1) {
			return new SolutionTableImpl(
				new SingleKeySolutionFunnel(indexes.iterator().next()),
				new Supplier<MutableSolutionSequence>() {
					@Override
					public MutableSolutionSequence get() {
						return new HashSetMutableSolutionSequence();
					}
				},
				new Supplier<SolutionKeySink>() {
					@Override
					public SolutionKeySink get() {
						return new SingleKeySink();
					}
				}
			);
		}
		else {
			final int[] keys = Ints.toArray(indexes);
			return new SolutionTableImpl(
				new MultiKeySolutionFunnel(keys),
				new Supplier<MutableSolutionSequence>() {
					@Override
					public MutableSolutionSequence get() {
						return new HashSetMutableSolutionSequence();
					}
				},
				new Supplier<SolutionKeySink>() {
					@Override
					public SolutionKeySink get() {
						return new MultiKeySink(keys.length);
					}
				}
			);
		}
	}

	/**
	 * A null or empty rest means a single-index key.
	 */
	public static MutableSolutionTable createTable(int indexOne, int... rest) {
		if (rest == null || rest.length == 0) {
			return new SolutionTableImpl(
				new SingleKeySolutionFunnel(indexOne),
				new Supplier<MutableSolutionSequence>() {
					@Override
					public MutableSolutionSequence get() {
						return new HashSetMutableSolutionSequence();
					}
				},
				new Supplier<SolutionKeySink>() {
					@Override
					public SolutionKeySink get() {
						return new SingleKeySink();
					}
				}
			);
		}
		else {
			final int[] keys = Ints.concat(new int[]{indexOne}, rest);
			return new SolutionTableImpl(
				new MultiKeySolutionFunnel(keys),
				new Supplier<MutableSolutionSequence>() {
					@Override
					public MutableSolutionSequence get() {
						return new HashSetMutableSolutionSequence();
					}
				},
				new Supplier<SolutionKeySink>() {
					@Override
					public SolutionKeySink get() {
						return new MultiKeySink(keys.length);
					}
				}
			);
		}
	}

	public SolutionTableImpl(final Funnel<Solution> funnel, final Supplier<MutableSolutionSequence> sequenceSupplier, final Supplier<SolutionKeySink> sinkSupplier) {
        this.funnel = funnel;
        this.sequenceSupplier = sequenceSupplier;
		this.sinkSupplier = sinkSupplier;
	}

	// spreads the higher bits of the hash into the lower ones used for indexing
	static int mix(int hash) {
        // With hash 0 the result is 0. Only the low bits survive the mask, so this mixing lets the
        // high bits affect the slot.
        final int i = hash ^ ((hash >>> 20) ^ (hash >>> 12));
        return i ^ (i >>> 7) ^ (i >>> 4);
    }

    private int primaryIndex(int hash) {
        return hash & (half - 1);
    }

    private int secondaryIndex(int hash) {
        return half + (hash & (half - 1));
    }

    @Override
    public boolean add(final Solution solution) {
        Preconditions.checkArgument(solution != null, "Cannot add a null solution");

	    final Hasher hasher = new FastHasher();
		final Hasher hasher2 = Hashing.sha512().newHasher();
	    final SolutionKeySink sink = sinkSupplier.get();
        // One pass feeds the same longs to both hashers and to the key sink at once.
        funnel.funnel(solution, new ConcatenatedPrimitiveSink(hasher, hasher2, sink));

        final int hash1 = hasher.hash().asInt();
        final int hash2 = hasher2.hash().asInt();

        int index = primaryIndex(mix(hash1));
		int realIndex = index;
        TableEntry entry = buckets[index];
	    SolutionKey key = sink.getKey();

        // The secondary slot is tried when the primary holds a different key, or when the primary
        // is empty but the secondary already holds this key. Otherwise an empty primary is used.
        final int secondary = secondaryIndex(mix(hash2));
        final TableEntry other = buckets[secondary];
        if (entry == null ? (other != null && key.equals(other.getKey())) : !key.equals(entry.getKey())) {
            index = secondary;
	        realIndex = index;
            entry = buckets[index];
        }

        if (entry == null) {
	        MutableSolutionSequence seq = sequenceSupplier.get();
            seq.add(solution);
	        // realIndex is the chosen slot, which is empty here.
	        buckets[realIndex] = new TableEntry(hash1, hash2, key, seq);

            count++;
            return true;
        }
        else if (key.equals(entry.getKey())) {
	        // A duplicate solution under an existing key leaves count unchanged.
	        boolean added = entry.add(solution);
	        if (added) {
		        count++;
	        }
            return added;
        }
        else {
	        // Both slots hold other keys, so a new entry must displace one of them.
	        MutableSolutionSequence seq = sequenceSupplier.get();
            seq.add(solution);
	        insertEntry(new TableEntry(hash1, hash2, key, seq));

            count++;
            return true;
        }
    }

    // cuckoo insertion: displaces occupants between the two halves, doubling the table when it cycles too long
    private void insertEntry(TableEntry entry) {
        boolean first = true;
        for (int index = 0; index < half; index++) {
            final int i;
            if (first) {
                i = primaryIndex(mix(entry.getHash1()));
            }
            else {
                i = secondaryIndex(mix(entry.getHash2()));
            }

            final TableEntry kicked = buckets[i];
            buckets[i] = entry;

            if (kicked == null) {
                return;
            }
            else {
                entry = kicked;
                first = !first;
            }
        }

        final TableEntry[] oldVals = buckets;

        // For example, 1024 slots become 2048 and half goes from 512 to 1024, so every slot index
        // changes.
        buckets = new TableEntry[oldVals.length << 1];
        half = buckets.length >> 1;

        int i = oldVals.length;
        while (--i >= 0) {
            final TableEntry e = oldVals[i];
            if (e != null) {
                // Entries keep their raw hashes, so they are placed again without re-funnelling
                // their solutions. This call can trigger further growth.
                insertEntry(e);
            }
        }

        // The entry still held when the loop gave up is placed last.
        insertEntry(entry);
    }

	@Override
	public boolean remove(final Solution solution) {
		Preconditions.checkArgument(solution != null, "Cannot remove a null solution");

	    Pair<TableEntry, Integer> result = findEntry(solution);

	    if (result.first != null && result.first.remove(solution)) {
		    count--;
		    if (result.first.isEmpty()) {
			    // Clearing an emptied slot frees it for other keys. It also keeps every stored
			    // sequence non-empty, which TableIterator depends on.
			    buckets[result.second] = null;
		    }
		    return true;
	    }
	    return false;
    }

    /**
     * Returns the entry for the solution's key with its slot index, or (null, -1) when neither
     * slot holds that key.
     */
    private Pair<TableEntry, Integer> findEntry(final Solution solution) {
        final Hasher hasher = new FastHasher();
        final Hasher hasher2 = Hashing.sha512().newHasher();
        final SolutionKeySink sink = sinkSupplier.get();
        funnel.funnel(solution, new ConcatenatedPrimitiveSink(hasher, hasher2, sink));

        int index = primaryIndex(mix(hasher.hash().asInt()));
		int realIndex = index;
        TableEntry entry = buckets[index];

        if (entry == null || !entry.getKey().equals(sink.getKey())) {
            index = secondaryIndex(mix(hasher2.hash().asInt()));
			realIndex = index;
            entry = buckets[index];
        }

        if (entry != null && entry.getKey().equals(sink.getKey())) {
	        return Pair.create(entry, realIndex);
        }
	    else {
	        return Pair.create(null, -1);
        }
    }

	@Override
	public Iterable<Pair<SolutionKey, SolutionSequence>> entries() {
		// A snapshot in hash-set order, not slot order. Each sequence is wrapped with
		// SolutionSequences.immutable.
		Set<Pair<SolutionKey, SolutionSequence>> entries = Sets.newHashSet();
		for (int i = 0; i < buckets.length; i++) {
			if (buckets[i] != null) {
				TableEntry entry = buckets[i];
				entries.add(Pair.<SolutionKey, SolutionSequence>create(entry.getKey(), SolutionSequences.immutable(entry)));
			}
		}
		return entries;
	}

	/**
	 * States whether or not this table contains the given Solution.
	 *
	 * @param solution the solution to check for
	 * @return whether or not this table contains this solution
	 */
	@Override
	public boolean contains(final Solution solution) {
		TableEntry entry = findEntry(solution).first;

		return entry != null && entry.contains(solution);
	}

	/**
	 * States whether or not this sequence contains any elements.
	 *
	 * @return whether or not this sequence is empty
	 */
	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Returns the size of this sequence.
	 *
	 * @return the size of this sequence
	 */
	@Override
	public int size() {
		return count;
	}

	/**
	 * Returns the SolutionSequence of rows from this table whose key matches the key of the given Solution.
	 *
	 * @param solution the solution to match
	 * @return the possible compatible rows from this table
	 */
	@Override
	public SolutionSequence compatibleWith(final Solution solution) {
		TableEntry entry = findEntry(solution).first;
		// The table's own entry is returned, not a copy.
		return entry == null ? SolutionSequences.<Solution>empty() : entry;
	}

    /**
     * Hashes the XOR-folded long with goodFastHash(64). Only the first four bytes are used,
     * through asInt.
     */
    class FastHasher extends SimpleHasher {
        @Override
        public HashCode hash() {
            return Hashing.goodFastHash(64).hashLong(mHashCode);
        }
    }

    /**
     * XORs every input into one long. Column order does not change the result, and two equal longs
     * cancel. For example, keys (5, 5) fold to 0, the same as an empty input.
     */
    class SimpleHasher extends AbstractHasher {
        protected long mHashCode = 0;

        @Override
        public Hasher putByte(final byte b) {
            mHashCode ^= b;
            return this;
        }

        @Override
        public Hasher putBytes(final byte[] bytes, final int off, final int len) {
            for (int i = 0; i < len; i++) {
                mHashCode ^= bytes[off+i];
            }
            return this;
        }

        @Override
        public Hasher putShort(final short s) {
            mHashCode ^= s;
            return this;
        }

        @Override
        public Hasher putInt(final int i) {
            mHashCode ^= i;
            return this;
        }

        @Override
        public Hasher putLong(final long l) {
            mHashCode ^= l;
            return this;
        }

        @Override
        public Hasher putFloat(final float f) {
            // Truncates toward zero, so 1.2f and 1.9f both contribute 1.
            mHashCode ^= (long) f;
            return this;
        }

        @Override
        public Hasher putDouble(final double d) {
            mHashCode ^= (long) d;
            return this;
        }

        @Override
        public Hasher putBoolean(final boolean b) {
            mHashCode ^= b ? 1 : 0;
            return this;
        }

        @Override
        public Hasher putChar(final char c) {
            mHashCode ^= c;
            return this;
        }

        @Override
        public Hasher putString(final CharSequence charSequence) {
            for (int i = 0; i < charSequence.length(); i++) {
                mHashCode ^= charSequence.charAt(i);
            }
            return this;
        }

        @Override
        public HashCode hash() {
            return HashCodes.fromLong(mHashCode);
        }
    }

	/**
	 * Returns an iterator over the Solutions in this table.  Each Solution this table contains will only ever appear once.
	 *
	 *
	 * @return an iterator over the solutions in this table
	 */
	@Override
	public Iterator<Solution> iterator() {
		// Uses the slot array in place at this call. If growth later assigns a new array, this
		// iterator keeps the old one.
		return new TableIterator(buckets);
	}

	static final class TableIterator extends AbstractIterator<Solution> {
		private final SolutionSequence[] sequences;

		private int position = 0;

		private Iterator<Solution> current;

		public TableIterator(final SolutionSequence[] sequences) {
			this.sequences = sequences;
		}

		@Override
		protected Solution computeNext() {
			if (current == null || !current.hasNext()) {
				// Empty slots are skipped. If only empty slots remain, iteration ends.
				if (position >= sequences.length) {
					return endOfData();
				}
				SolutionSequence seq = sequences[position++];

				while (seq == null && position < sequences.length) {
					seq = sequences[position++];
				}

				if (seq == null) {
					return endOfData();
				}
				current = seq.iterator();
			}
			// Relies on each non-null slot holding a non-empty sequence.
			return current.next();
		}
	}

	/**
	 * A table slot: the key, both unmixed hashes for moving the entry during growth, and the
	 * solutions under that key.
	 */
	class TableEntry implements MutableSolutionSequence {
		private final MutableSolutionSequence sequence;
		private final int hash1;
		private final int hash2;

		private final SolutionKey key;

		public TableEntry(int hash1, int hash2, SolutionKey key, MutableSolutionSequence sequence) {
			this.hash1 = hash1;
			this.hash2 = hash2;
			this.key = key;
			this.sequence = sequence;
		}

		public SolutionKey getKey() {
			return key;
		}

		public int getHash1() {
			return hash1;
		}

		public int getHash2() {
			return hash2;
		}

		/**
		 * States whether or not this sequence contains the given solution.
		 *
		 * @param solution the solution to check for
		 * @return whether or not this sequence contains this solution
		 */
		@Override
		public boolean contains(final Solution solution) {
			return sequence.contains(solution);
		}

		/**
		 * Adds the given solution to this sequence.
		 *
		 * @param solution the solution to add
		 * @return whether or not the sequence changed as a result of this operation
		 */
		@Override
		public boolean add(final Solution solution) {
			return sequence.add(solution);
		}

		/**
		 * Removes the given solution from this sequence if it is present.
		 *
		 * @param solution the solution to remove
		 * @return whether or not the sequence changed as a result of this operation
		 */
		@Override
		public boolean remove(final Solution solution) {
			return sequence.remove(solution);
		}

		/**
		 * Returns an iterator over the Solutions in this sequence.
		 *
		 * @return an iterator over the solutions in this sequence
		 */
		@Override
		public Iterator<Solution> iterator() {
			return sequence.iterator();
		}

		/**
		 * States whether or not this sequence contains any elements.
		 *
		 * @return whether or not this sequence is empty
		 */
		@Override
		public boolean isEmpty() {
			return sequence.isEmpty();
		}

		/**
		 * Returns the size of this sequence.
		 *
		 * @return the size of this sequence
		 */
		@Override
		public int size() {
			return sequence.size();
		}
	}
}
