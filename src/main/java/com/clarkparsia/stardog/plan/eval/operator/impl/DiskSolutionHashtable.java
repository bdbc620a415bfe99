/*
 * Keeps solutions in a disk-backed B+ tree inside a fresh temporary directory, so a hash-style
 * lookup by one binding's value becomes a range scan over sorted keys. The constructor builds two
 * page managers in that directory. The multi-page "keys" manager supplies the tree's two initial
 * pages, and the "leaves" manager holds the leaf entries. It then builds the tree with
 * SEComparator for ordering and Compressor for storage. add and contains turn the tree's
 * IndexException into an unchecked RuntimeException. get and iteration wrap tree iterators as
 * operator iterations.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeFactory;
import com.clarkparsia.stardog.index.disk.store.compression.AbstractDataCompressor;
import com.clarkparsia.stardog.index.disk.store.compression.SortedDataCompressor;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.io.disk.ChannelFile;
import com.clarkparsia.stardog.io.disk.DiskDirectory;
import com.clarkparsia.stardog.io.impl.PageManagerBuilder;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

/**
 * An on disk hash table of Solution
 * 
 * @see SolutionHashtable
 */
final class DiskSolutionHashtable implements SolutionHashtable {
	/**
	 * Created once in the constructor and used by every method; the sort order of its entries
	 * comes from SEComparator.
	 */
	private BPlusTree<Solution> tree;
	private static final String fileNamePrefix = DiskSolutionHashtable.class.getSimpleName();

	@Inject
	public DiskSolutionHashtable() throws IOException {
		File tmpDir = Files.createTempDir();
		tmpDir.deleteOnExit();
		DiskDirectory directory = new DiskDirectory(tmpDir, new ChannelFile.Factory());
		// Both managers use 1024-byte pages and a 1024 * 100 byte file size, and each writes under
		// a file name prefixed with this class's simple name.
		PageManager treePageManager = new PageManagerBuilder().fileSize(1024 * 100).pageSize(1024).fileName(fileNamePrefix + "keys").multiPage().build(directory);
		PageManager leafManager = new PageManagerBuilder().fileSize(1024 * 100).pageSize(1024).fileName(fileNamePrefix + "leaves").build(directory);
		tree = BPlusTreeFactory.<Solution>factory().comparator(new SEComparator()).compressor(new Compressor()).build(leafManager, treePageManager.newPage(), treePageManager.newPage());
	}

	@Override
    public void add(final Solution solution) {
		try {
			tree.insert(solution);
		}
		catch (IndexException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int size() {
		// tree.size() is a long; the cast wraps to a wrong value once the count passes
		// Integer.MAX_VALUE.
		return (int) tree.size();
	}

	@Override
	public Iteration<Solution, OperatorException> get(final Solution solution, int sortVar) {
		// Start and end hold no bindings and differ only in value (v and v + 1). SEComparator orders
		// by value, then by number of bindings, so start sorts before every solution whose value is
		// v and end after every one of them.
		Solution start = new DefaultSolution(0);
		// sortVar is a binding index into the probe solution, so its value there becomes the range
		// key. For example, a value of 42 gives start 42 and end 43.
		start.setValue(solution.get(sortVar));
		final Solution end = new DefaultSolution(0);
		end.setValue(start.getValue() + 1);
		return Iterations.toIteration(tree.iterator(start, end));
	}

    @Override
    public boolean contains(Solution s) {
        try {
            return tree.contains(s);
        }
        catch (IndexException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
	public Iteration<Solution, OperatorException> iteration() {
		return Iterations.toIteration(tree.iterator());
	}

	/**
	 * Orders solutions by value first, then by binding count (fewer sorts first), then binding by
	 * binding. For example, value 5 with bindings [1, 3] sorts before value 5 with bindings [1,
	 * 4], and it returns 0 only when all three stages match.
	 */
	public static class SEComparator implements Serializable, Comparator<Solution> {
		@Override
		public int compare(Solution o1, Solution o2) {
			int value = Longs.compare(o1.getValue(), o2.getValue());
			if (value != 0) {
				return value;
			}
			if (o1.size() < o2.size()) {
				return -1;
			}
			if (o1.size() > o2.size()) {
				return 1;
			}
			for (int i = 0; i < o1.size(); i++) {
				value = Longs.compare(o1.get(i), o2.get(i));
				if (value != 0)
					return value;
			}
			return 0;
		}
	}

	/**
	 * Stores every solution in full through SolutionSerializer. Both delta-style overloads ignore
	 * the previous entry, so each stored record can be read on its own.
	 */
	public static class Compressor extends AbstractDataCompressor<Solution> implements
			SortedDataCompressor<Solution> {
		SolutionSerializer serializer = new SolutionSerializer();

		@Override
        protected void compressTo(ByteWriter writer, Solution solution)
				throws IOException {
			serializer.write(solution, writer);
		}

		/**
		 * prev is ignored, so no prefix sharing with the neighbouring sorted entry takes place.
		 */
		@Override
        protected void compressTo(ByteWriter writer, Solution prev,
				Solution next) throws IOException {
			compressTo(writer, next);
		}

		@Override
        protected Solution decompressFrom(ByteReader reader) throws IOException {
			return serializer.read(reader);
		}

		@Override
        protected Solution decompressFrom(ByteReader reader, Solution prev)
				throws IOException {
			return decompressFrom(reader);
		}

		@Override
        protected Solution[] array(int size) {
			// Supplies correctly typed arrays to the generic compressor base class.
			return new Solution[size];
		}

	}
}
