/*
 * Holds a map from property key to occurrence count, a distinct count, and a Signature built from
 * that map's keys. Equality, hashing, ID and ordering depend on the signature alone, so two sets
 * with the same properties but different counts are equal. Subclasses supply per-object counts.
 * add merges another set's counts into this one in place.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongCursor;

import java.util.Iterator;

public abstract class AbstractCharacteristicSet implements Comparable<AbstractCharacteristicSet> {
	private long distinct = 0;
	private final Signature signature;
	private final LongIntOpenHashMap propertyMap;

	public static final int MIN_OBJECT_COUNT = 10;

	public AbstractCharacteristicSet(LongIntOpenHashMap propertyMap, long distinct) {
		super();
		signature = new Signature(propertyMap.keys().toArray());
		this.propertyMap = propertyMap;
		this.distinct = distinct;
	}

	public Signature getSignature() {
		return signature;
	}

	void incrementDistinct() {
		this.distinct++;
	}

	/**
	 * Walks hppc's internal slot arrays and skips unallocated slots. A property of m that is not
	 * already in this set is dropped, not added. containsKey must come right before lget/lset,
	 * because those act on the slot found by the last lookup.
	 */
	protected void addPropertyCounts(final LongIntOpenHashMap m) {
		final long[] keys = m.keys;
		final int[] values = m.values;
		final boolean[] allocated = m.allocated;

		for (int i = 0; i < allocated.length; i++) {
			if (allocated[i]) {
				if (propertyMap.containsKey(keys[i])) {
					propertyMap.lset(propertyMap.lget() + values[i]);
				}
			}
		}

	}

	public abstract int getObjectCount(long p);

	public abstract int incrementObjectCount(long p);

	protected abstract void setObjectCounts(LongIntOpenHashMap objectMap);

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AbstractCharacteristicSet that = (AbstractCharacteristicSet) o;

		if (signature != null
				? !signature.equals(that.signature)
				: that.signature != null) {
			return false;
		}

		return true;
	}

	/**
	 * Sets with equal signatures share an ID, but sets with different signatures can still
	 * collide.
	 */
	public int getID() {
		return hashCode();
	}

	@Override
	public int hashCode() {
		return signature.hashCode();
	}

	@Override
	public String toString() {
		return "#" + distinct + ": " + signature.toString();
	}

	public int compareTo(AbstractCharacteristicSet abstractCharacteristicSet) {
		return this.signature.compareTo(abstractCharacteristicSet.getSignature());
	}

	public LongIntOpenHashMap getPropertyMap() {
		return propertyMap;
	}

	public long getDistinct() {
		return distinct;
	}

	/**
	 * Returns 0 for a property that is not in the map, which is the hppc default.
	 */
	public int getPropertyCount(long p) {
		return propertyMap.get(p);
	}

	/**
	 * True when every property of this set is also in other, so an empty set is a subset of any
	 * set.
	 */
	public boolean isSubsetOf(AbstractCharacteristicSet other) {
		for (LongCursor p : propertyMap.keys()) {
			if (!other.propertyMap.containsKey(p.value)) return false;
		}
		return true;
	}

	/**
	 * Mutates and returns this set. For example, distinct 3 plus other's 2 gives 5. The signature
	 * is not extended by other's properties.
	 */
	public AbstractCharacteristicSet add(AbstractCharacteristicSet other) {
		this.distinct += other.distinct;
		addPropertyCounts(other.getPropertyMap());
		return this;
	}

}
