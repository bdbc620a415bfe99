/*
 * Keeps characteristic sets in memory: a trie holds the sets, and two hash maps hold, per set key,
 * the subject values and the object values added to that set in call order. The add methods append
 * one value to the list for a set, and the iterator methods walk that list, giving an empty
 * iterator when nothing was recorded. The nested compressor writes and reads one set as its
 * distinct count, its property counts and its object counts.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.graph.Trie;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemCharacteristicSets extends AbstractCharacteristicSets {

	/**
	 * Holds the characteristic sets themselves; getTrie hands this instance to the parent class
	 * and setTrie replaces it whole.
	 */
	private Trie<AbstractCharacteristicSet> trie = new Trie<AbstractCharacteristicSet>();
	/**
	 * Integer key to the subject values added for that set, kept in the order they were added;
	 * duplicate values are kept, not merged.
	 */
	private Map<Integer, List<Long>> subjectsByCharSet = new HashMap<Integer, List<Long>>();
	private Map<Integer, List<Long>> objectsByCharSet = new HashMap<Integer, List<Long>>();


	/**
	 * Only the trie is emptied; the subject and object lists in the two maps are left as they are.
	 */
	public void clear() {
		this.trie.clear();
	}
	
	@Override
	protected Trie<AbstractCharacteristicSet> getTrie() {
		return trie;
	}

	protected void setTrie(Trie<AbstractCharacteristicSet> trie) {
		this.trie = trie;
	}

	@Override
	protected void addSubjectToCharacteristicSet(AbstractCharacteristicSet set, long value) {
		List<Long> values = subjectsByCharSet.get(set.getID());
		// The first value for a set gets a new list; later values append to the list already in
		// the map.
		values = values == null ? Lists.<Long>newArrayList() : values;
		values.add(value);
		subjectsByCharSet.put(set.hashCode(), values);
	}
	

	@Override
	protected void addObjectToCharacteristicSet(AbstractCharacteristicSet set, long value, long id) {
		List<Long> values = objectsByCharSet.get(set.getID());
		values = values == null ? Lists.<Long>newArrayList() : values;
		values.add(value);
		objectsByCharSet.put(set.hashCode(), values);
	}

	@Override
	protected LongIterator subjectIterator(AbstractCharacteristicSet set) {
		final List<Long> values = subjectsByCharSet.get(set.getID());
		return new LongIterator() {
			// A set with no recorded values iterates as empty instead of failing on a null list.
			private Iterator<Long> iterator = values ==  null ? Collections.<Long>emptyList().iterator() : values.iterator();
			
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public long next() {
				// Unboxes each stored Long to the primitive the LongIterator contract returns.
				return iterator.next();
			}
			
		};
	}

	@Override
	protected LongIterator objectIterator(AbstractCharacteristicSet set) {
		final List<Long> values = objectsByCharSet.get(set.getID());
		return new LongIterator() {
			private Iterator<Long> iterator = values ==  null ? Collections.<Long>emptyList().iterator() : values.iterator();
			
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public long next() {
				return iterator.next();
			}
			
		};
	}

	/**
	 * Reads must mirror writes. decompressFrom reads the distinct count, then the property counts, then the
	 * object counts. compressTo writes the parent's fields first and appends the object counts
	 * last, so that map must stay at the end.
	 */
	static class MemCharacteristicSetCompressor extends AbstractCharacteristicSetCompressor {

		@Override
		protected AbstractCharacteristicSet decompressFrom(ByteReader reader) throws IOException {
			long distinct = reader.readVLong();
			LongIntOpenHashMap propertyCounts = readLongIntMap(reader);
			LongIntOpenHashMap objectCounts = readLongIntMap(reader);
			return new MemCharacteristicSet(propertyCounts, objectCounts, distinct);
		}

		@Override
		protected void compressTo(ByteWriter writer, AbstractCharacteristicSet cset) throws IOException {
			super.compressTo(writer, cset);
			// The cast means only MemCharacteristicSet instances can be written here, since only
			// they supply the object counts written after the parent's fields.
			super.serializeLongIntMap(writer, ((MemCharacteristicSet)cset).getObjectCounts());
		}

		@Override
		public int uncompressedSize() throws UnsupportedOperationException {
			return 0;
		}

	}
}
