package com.clarkparsia.stardog.index.disk.store;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBackedTrie;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSet;

import java.io.IOException;

/**
 * A trie of characteristic sets keyed by their property signatures, whose sets are kept in a B+
 * tree ordered by signature. Sets are either bulk loaded through a builder or read from a tree
 * that already exists.
 */
final class CharacteristicSetTrie extends BPlusTreeBackedTrie<AbstractCharacteristicSet> {

	CharacteristicSetTrie(final BPlusTreeBuilder<AbstractCharacteristicSet> theBuilder) {
		super(theBuilder);
	}

	CharacteristicSetTrie(final BPlusTree<AbstractCharacteristicSet> theTree) {
		super(theTree);
	}

	/**
	 * Characteristic sets are compared by their signature alone, so a set with the key's properties
	 * and no counts finds the stored set of that signature.
	 */
	@Override
	protected AbstractCharacteristicSet getEmptyValueForTheKey(final long[] theKey) {
		final LongIntOpenHashMap aProperties = new LongIntOpenHashMap(theKey.length);
		for (long aProperty : theKey) {
			aProperties.put(aProperty, 0);
		}
		return new DiskCharacteristicSet(aProperties, 0, (BPlusTreeBuilder<ObjectCountEntry>) null);
	}

	/**
	 * Reading the trie's structure back puts each path with a null value: that set is already in the tree, so
	 * there is nothing to save.
	 */
	@Override
	protected void saveValueToDisk(final long[] theKey, final AbstractCharacteristicSet theValue) throws IOException {
		if (theValue != null) {
			super.saveValueToDisk(theKey, theValue);
		}
	}
}
