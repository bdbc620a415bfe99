/*
 * Disk-backed store for characteristic sets: a trie of the sets plus three B+ trees holding
 * per-object counts, set-to-subject pairs and set-subject-object entries. It runs in one of two
 * modes, chosen by whichever init method is called first. initBuilders is for gathering, where new
 * sets and entries go into builders. initFromTrees is for a stored index, where sets are read back
 * attached to an existing count tree. The count tree is built from its builder in finish, and the
 * subject and object trees on their first iterator call. Once a tree exists, adding to it is
 * refused.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.graph.Trie;
import com.clarkparsia.common.graph.TrieStructurePersister;
import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.LongIterator;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSet;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSetCompressor;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSets;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSets extends AbstractCharacteristicSets {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSets.class);

	/**
	 * Created by either init method; the other methods that touch the trie rely on one of them
	 * having run.
	 */
	private CharacteristicSetTrie charSetTrie;

	private BPlusTreeBuilder<ObjectCountEntry> charSetBuilder;
	private BPlusTree<ObjectCountEntry> charSetTree;

	private BPlusTreeBuilder<Pair<Integer, Long>> subjectBuilder;
	private BPlusTree<Pair<Integer, Long>> subjectTree;

	private BPlusTreeBuilder<ObjectEntry> objectBuilder;
	private BPlusTree<ObjectEntry> objectTree;

	/**
	 * Leaves every field null; initBuilders or initFromTrees has to be called next.
	 */
	DiskCharacteristicSets() {

	}

	void initBuilders(BPlusTreeBuilder<AbstractCharacteristicSet> builder,
	                  BPlusTreeBuilder<ObjectCountEntry> _charSetBuilder,
	                  BPlusTreeBuilder<Pair<Integer, Long>> _subjectBuilder,
	                  BPlusTreeBuilder<ObjectEntry> _objectBuilder) {
		charSetTrie = new CharacteristicSetTrie(builder);
		charSetBuilder = _charSetBuilder;
		subjectBuilder = _subjectBuilder;
		objectBuilder = _objectBuilder;
	}

	void initFromTrees(BPlusTree<AbstractCharacteristicSet> tree, BPlusTree<ObjectCountEntry> _charSetTree) {
		charSetTrie = new CharacteristicSetTrie(tree);
		charSetTree = _charSetTree;
	}

	@Override
	protected Trie<AbstractCharacteristicSet> getTrie() {
		return charSetTrie;
	}

	protected void persistStructure(final ByteWriter out) throws IOException {
		new TrieStructurePersister<AbstractCharacteristicSet>().persist(out, charSetTrie);
	}

	/**
	 * Reads the trie shape written earlier by persistStructure into the trie made by the init
	 * call, and returns this for chaining.
	 */
	protected DiskCharacteristicSets start(ByteReader in) throws IOException {
		new TrieStructurePersister<AbstractCharacteristicSet>().read(in, charSetTrie);
		return this;
	}

	/**
	 * Ends gathering: it finishes the trie, then builds the count tree once if it was not loaded
	 * and drops its builder. Last, it writes the trie structure.
	 */
	protected void finish(ByteWriter out) throws IOException {

		charSetTrie.finish();

		if (charSetTree == null) {
			charSetTree = charSetBuilder.build();
			charSetBuilder = null;
		}
		persistStructure(out);
	}

	@Override
	protected AbstractCharacteristicSet createNewCharacteristicSet(long distinct, LongIntOpenHashMap properties) {
		// Sets made here share the one count builder; once the count tree exists, after finish or
		// initFromTrees, this throws.
		if (charSetTree != null)
			throw new RuntimeException("New statistics cannot currenly be added to already stored");
		return new DiskCharacteristicSet(properties, distinct, charSetBuilder);
	}

	@Override
	protected void addSubjectToCharacteristicSet(AbstractCharacteristicSet characteristicSet, long subject) {
		try {
			// The rejection is thrown as an IOException only to reach the catch below, where it is
			// logged and rethrown as a RuntimeException, as is any builder failure.
			if (subjectTree != null)
				throw new IOException("New statistics cannot currenly be added to already stored");
			subjectBuilder.add(Pair.create(characteristicSet.getID(), subject));
		}
		catch (IOException e) {
			LOGGER.error("", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected synchronized LongIterator subjectIterator(AbstractCharacteristicSet characteristicSet) {
		try {
			if (subjectTree == null) {
				Timer t = new Timer("char_set_subj.persist");
				t.start();
				subjectTree = subjectBuilder.build();
				t.stop();
				LOGGER.debug("{} finished in {}", t.getName(), t.format());
			}
		}
		catch (IOException e) {
			LOGGER.error("", e);
			throw new RuntimeException("Couldn't persist statistics");
		}

		// The bounds (id, 0) and (id + 1, 0) select the pairs of this one set, and next returns
		// only the subject half of each pair.
		final SkippingIterator<Pair<Integer, Long>> iterator = subjectTree.iterator(Pair.create(characteristicSet.getID(), 0L), Pair.create(characteristicSet.getID() + 1, 0L));
		return new LongIterator() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public long next() {
				return iterator.next().second;
			}
		};
	}

	@Override
	protected void addObjectToCharacteristicSet(AbstractCharacteristicSet set, long subject, long object) {
		try {
			if (objectTree != null)
				throw new IOException("New statistics cannot currenly be added to already stored");
			objectBuilder.add(new ObjectEntry(set.getID(), subject, object));
		}
		catch (IOException e) {
			LOGGER.error("", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected synchronized LongIterator objectIterator(AbstractCharacteristicSet set) {
		try {
			if (objectTree == null) {
				GlobalTimer.start("char_set_objects.persist");
				objectTree = objectBuilder.build();
				GlobalTimer.stop("char_set_objects.persist");
			}
		}
		catch (IOException e) {
			LOGGER.error("", e);
			throw new RuntimeException("Couldn't persist statistics");
		}

		final SkippingIterator<ObjectEntry> iterator =
			objectTree.iterator(new ObjectEntry(set.getID(), 0L, 0L), new ObjectEntry(set.getID() + 1, 0L, 0L));

		return new LongIterator() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public long next() {
				return iterator.next().objectId;
			}
		};
	}

	/**
	 * Reads a set back as a variable-length distinct count followed by its property map; writing
	 * is left unchanged to the base compressor.
	 */
	class CharSetCompressor extends AbstractCharacteristicSetCompressor {

		@Override
		protected AbstractCharacteristicSet decompressFrom(ByteReader in) throws IOException {
			long distinct = in.readVLong();
			LongIntOpenHashMap properties = readLongIntMap(in);
			// The set is attached to charSetTree, which has to be set already, by initFromTrees or
			// finish, or the set's object-count methods will throw.
			return new DiskCharacteristicSet(properties, distinct, charSetTree);
		}

		@Override
		protected void compressTo(ByteWriter out, AbstractCharacteristicSet set) throws IOException {
			super.compressTo(out, set);
		}
	}
}
