/*
 * Builds the binary (quad), unary (triple) and context B+ trees of one bulk load from a single
 * stream of quads. The static create method reads the index strategy to decide which of three
 * BuilderPairs to make. Each pair holds a builder for the given order and one for its
 * context-flipped order. When no pair is wanted, create returns null. Each quad passed to added
 * goes to an IndexCounter that was given the pairs. The build methods call finish on that counter
 * and then build one tree from one pair.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.stardog.index.AddListener;
import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.IndexCounter;
import com.clarkparsia.stardog.index.IndexListener;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexStrategy;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.disk.BPlusTree;
import com.clarkparsia.stardog.index.disk.btree.BPlusTreeBuilder;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.PageManager;
import com.clarkparsia.stardog.metadata.Metadata;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BindexUnindexBuilder implements AddListener<Quad> {

	public static final Logger LOGGER = LoggerFactory.getLogger(BindexUnindexBuilder.class);

	/**
	 * Receives every added quad and feeds the configured pairs; it is created once in the
	 * constructor from the binary order and the three pairs, any of which may be null.
	 */
	private final IndexCounter counter;

	/**
	 * Null when create found neither the binary order nor its flipped form in the strategy; the
	 * build methods check this and throw IllegalStateException.
	 */
	private final BuilderPair<Quad> quadBuilders;
	private final BuilderPair<Triple> tripleBuilders;
	private final BuilderPair<ContextCount> contextBuilders;

	/**
	 * Returns a no-op builder when the strategy lacks this exact order, so a pair can hold a real
	 * builder on one side only and still accept adds on both sides.
	 */
	private static <T> BPlusTreeBuilder<T> sortedTreeBuilder(Metadata metadata, PageManager primaryManager, PageManager secondaryManager, IndexOrder order) throws IOException {
		if (!metadata.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return IndexUtils.noopBuilder();
		}
		return DiskIndexUtils.createSortedTreeBuilder(metadata, primaryManager, secondaryManager, order);
	}

	private static <T> BPlusTreeBuilder<T> unsortedTreeBuilder(Metadata metadata, Directory dir, PageManager primaryManager, PageManager secondaryManager, IndexOrder order) throws IOException {
		if (!metadata.get(IndexOptions.INDEX_STRATEGY).contains(order)) {
			return IndexUtils.noopBuilder();
		}
		return DiskIndexUtils.createUnsortedTreeBuilder(metadata, dir, primaryManager, secondaryManager, order);
	}

	static BindexUnindexBuilder create(Metadata metadata, Directory dir, PageManager primaryManager, PageManager secondaryManager, IndexOrder binOrder, IndexOrder unOrder, IndexOrder cOrder) throws IOException {

		IndexStrategy strategy = metadata.get(IndexOptions.INDEX_STRATEGY);

		BuilderPair<Quad> binPair = null;
		// A pair is made when the strategy holds either the order or its flipped form; e.g. if
		// only the flipped order is listed, the sorted side comes back as a no-op and only the
		// unsorted flipped tree receives data.
		if (binOrder != null && (strategy.contains(binOrder) || strategy.contains(binOrder.flipContext()))) {
			BPlusTreeBuilder<Quad> binSorted = sortedTreeBuilder(metadata, primaryManager, secondaryManager, binOrder);
			// The flipped-context side always uses the unsorted builder, which is the only one
			// that also takes the directory.
			BPlusTreeBuilder<Quad> binUnsorted = unsortedTreeBuilder(metadata, dir, primaryManager, secondaryManager, binOrder.flipContext());
			binPair = new BuilderPair<>(binSorted, binUnsorted);
		}

		BuilderPair<Triple> unPair =  null;
		if (unOrder != null && (strategy.contains(unOrder) || strategy.contains(unOrder.flipContext()))) {
			BPlusTreeBuilder<Triple> unSorted = sortedTreeBuilder(metadata, primaryManager, secondaryManager, unOrder);
			BPlusTreeBuilder<Triple> unUnsorted = unsortedTreeBuilder(metadata, dir, primaryManager, secondaryManager, unOrder.flipContext());
			unPair = new BuilderPair<>(unSorted, unUnsorted);
		}

		BuilderPair<ContextCount> cPair =  null;
		// Unlike the other two tests, this one looks at IndexOrder.C rather than cOrder, and
		// sortedTreeBuilder then checks cOrder itself; the flipped side is always a no-op.
		if (cOrder != null && strategy.contains(IndexOrder.C)) {
			BPlusTreeBuilder<ContextCount> cSorted = sortedTreeBuilder(metadata, primaryManager, secondaryManager, cOrder);
			cPair = new BuilderPair<>(cSorted, IndexUtils.<ContextCount> noopBuilder());
		}

		// Callers get null rather than a builder that would accept quads and build nothing.
		if (binPair == null && unPair == null && cPair == null) {
			return null;
		}

		return new BindexUnindexBuilder(binOrder, binPair, unPair, cPair);
	}

	private BindexUnindexBuilder(IndexOrder binOrder, BuilderPair<Quad> binPair, BuilderPair<Triple> unPair, BuilderPair<ContextCount> cPair) {
		quadBuilders = binPair;
		tripleBuilders = unPair;
		contextBuilders = cPair;

		counter = IndexCounter.createCounter(binOrder, quadBuilders, tripleBuilders, contextBuilders);
	}

	@Override
	public void added(Quad item) {
		counter.count(item);
	}

	public BPlusTree<Quad> buildBindex() throws IOException {
		if (quadBuilders == null) {
			throw new IllegalStateException("This build was not configured to build binary index");
		}

		// Flushes whatever the counter still holds into the builders before the tree is built;
		// each build method does this first.
		counter.finish();

		return quadBuilders.builder.build();
	}

	public BPlusTree<Triple> buildUnindex() throws IOException {
		if (tripleBuilders == null) {
			throw new IllegalStateException("This build was not configured to build unary index");
		}

		counter.finish();

		return tripleBuilders.builder.build();
	}

	public BPlusTree<Quad> buildContextLastBindex() throws IOException {
		if (quadBuilders == null) {
			throw new IllegalStateException("This build was not configured to build binary index");
		}

		counter.finish();

		return quadBuilders.flippedBuilder.build();
	}

	public BPlusTree<Triple> buildContextLastUnindex() throws IOException {
		if (tripleBuilders == null) {
			throw new IllegalStateException("This build was not configured to build context last unary index");
		}

		counter.finish();

		return tripleBuilders.flippedBuilder.build();
	}

	public BPlusTree<ContextCount> buildCindex() throws IOException {
		if (contextBuilders == null) {
			throw new IllegalStateException("This build was not configured to build context index");
		}

		counter.finish();

		return contextBuilders.builder.build();
	}

	/**
	 * Forwards each item to both builders in order, wrapping an IOException in a RuntimeException
	 * because the listener method cannot throw it; removal is not supported during a build.
	 */
	private static class BuilderPair<T> implements IndexListener<T> {

		private final BPlusTreeBuilder<T> builder;
		private final BPlusTreeBuilder<T> flippedBuilder;

		public BuilderPair(BPlusTreeBuilder<T> theBuilder, BPlusTreeBuilder<T> theFlippedBuilder) {
			builder = theBuilder;
			flippedBuilder = theFlippedBuilder;
		}

		@Override
		public void added(T item) {
			try {
				builder.add(item);
				flippedBuilder.add(item);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void removed(T item) {
			throw new UnsupportedOperationException();
		}
	}
}
