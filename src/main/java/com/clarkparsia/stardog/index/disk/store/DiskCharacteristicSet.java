/*
 * Characteristic set whose per-object counts live in a B+ tree keyed by the set's id and an object
 * node. One constructor takes a builder that receives the counts while statistics are gathered.
 * The other attaches an already built tree for lookups. The object-count methods throw unless such
 * a tree is attached.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSet;

import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSet extends AbstractCharacteristicSet {

	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSetsStatistics.class);

	/**
	 * Hash of the signature keys, used as the set's id and as the leading key of every count
	 * entry; two sets with equal keys get the same id.
	 */
	private final int hashId;

	private BPlusTree<ObjectCountEntry> objectCountTree = null;

	private final BPlusTreeBuilder<ObjectCountEntry> objectCountBuilder;

	public DiskCharacteristicSet(LongIntOpenHashMap properties, long distinct, BPlusTreeBuilder<ObjectCountEntry> builder) {
		super(properties, distinct);
		hashId = new HashCodeBuilder().append(super.getSignature().getKeys()).toHashCode();
		objectCountBuilder = builder;
	}

	DiskCharacteristicSet(LongIntOpenHashMap properties, long distinct, BPlusTree<ObjectCountEntry> _objectCountTree) {
		this(properties, distinct, (BPlusTreeBuilder<ObjectCountEntry>) null);
		objectCountTree = _objectCountTree;
	}

	@Override
	public int getID() {
		return hashId;
	}

	@Override
	public int getObjectCount(final long objectNode) {
		try {
			ensureBuilt();
			ObjectCountEntry entry =  objectCountTree.get(new ObjectCountEntry(getID(), objectNode, -1));
			// A missing entry is reported as a count of 1, and a lookup failure is logged and
			// reported as 0.
			return entry == null ? 1 : entry.getCount();
		}
		catch (IndexException e) {
			LOGGER.error("Cannot access object count statistics", e);
			return 0;
		}
	}

	@Override
	public int incrementObjectCount(long objectNode) {
		int oldCount = 0;
		try {
			ensureBuilt();
			ObjectCountEntry incrementEntry = new ObjectCountEntry(getID(), objectNode, -1);
			ObjectCountEntry entry = objectCountTree.get(incrementEntry);
			// An absent node starts at 1 and returns an old count of 0; otherwise the stored count
			// is raised by one, e.g. 11 becomes 12 and 11 is returned. In both cases the entry is
			// written back with insert.
			if (entry == null) {
				////// NO THREAD SAFETY /////
				incrementEntry.setCount(1);
				entry = incrementEntry;
			}
			else {
				oldCount =  entry.getCount();
				entry.setCount(oldCount + 1);
			}

			objectCountTree.insert(entry);
		}
		catch (IndexException e) {
			LOGGER.error("Cannot update object count statistics", e);
		}

		return oldCount;
	}

	private void ensureBuilt() {
		if (objectCountTree == null) {
			throw new RuntimeException("Object count statistics has not yet built");
		}
	}

	@Override
	protected void setObjectCounts(LongIntOpenHashMap tmpObjectCounts) {
		try {
			tmpObjectCounts.forEach(new LongIntProcedure() {
				@Override
				public void apply(long objectNode, int frequency) {
					try {
						// Only frequencies above 10 are written, so an object seen 7 times gets no
						// entry and getObjectCount later answers 1 for it.
						if (frequency > 10)
							objectCountBuilder.add(new ObjectCountEntry(getID(), objectNode, frequency));
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		catch (RuntimeException e) {
			LOGGER.error("Cannot update object count statistics", e);
		}
	}

	@Override
	public int getPropertyCount(long propertyNode) {
		LongIntOpenHashMap properties = getPropertyMap();
		// lget returns the value found by the preceding containsKey.
		if (properties.containsKey(propertyNode)) {
			return properties.lget();
		}
		// For an unknown property the result is half the smallest known count, but at least 1:
		// counts {20, 12} give 6 and counts {8, 3} give 1. With no properties, min stays
		// Integer.MAX_VALUE and half of it is returned.
		int min = Integer.MAX_VALUE;
		for (IntCursor c : properties.values()) {
			min = Math.min(min, c.value);
		}
		return Math.max(1, min/2);
	}
}
